package de.melsavex.cdate.domain;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.melsavex.cdate.DownloadProfilePictureTask;

import java.util.ArrayList;

/**
 * The pager pages of FlirtActivity: one picture per profile. A picture not yet loaded is
 * downloaded by its photo key, and the pages are redrawn when it arrives. A profile without a
 * picture shows a plain placeholder for the given gender.
 */
public class ProfileImageAdapter extends PagerAdapter {

    private ArrayList<Profile> dataList;
    private String gender;

    /**
     * Profiles whose download was started, so a redraw does not start it again.
     */
    private ArrayList<Profile> requested = new ArrayList<Profile>();

    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            notifyDataSetChanged();
        }
    };

    public ProfileImageAdapter(ArrayList<Profile> dataList, String gender) {
        this.dataList = dataList;
        this.gender = gender;
    }

    public void setDataList(ArrayList<Profile> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Profile profile = dataList.get(position);
        ImageView image = new ImageView(container.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (profile.getFile() != null) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(profile.getFile(), 0, profile.getFile().length));
        } else {
            // Placeholder: blue for men, pink for women.
            image.setImageDrawable(new ColorDrawable(gender.equalsIgnoreCase("W") ? Color.rgb(244, 143, 177) : Color.rgb(100, 181, 246)));
            if (profile.getPhoto_key() != null && !requested.contains(profile)) {
                requested.add(profile);
                DownloadProfilePictureTask task = new DownloadProfilePictureTask();
                task.setProfile(profile);
                task.setHandler(downloadHandler);
                task.execute("");
            }
        }

        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Every page is drawn again on notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
