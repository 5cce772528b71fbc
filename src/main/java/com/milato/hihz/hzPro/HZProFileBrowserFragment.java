/*
 * Hosts three child file lists (movies, pictures, events) in a ViewPager under a fixed TabLayout,
 * and keeps a file-count label in step with the visible child. onCreateView binds the views,
 * obtains the children, then builds the tabs and the pager in that order, because the adapter
 * needs the children. Tab selection writes tabInt, and downloads read it to choose which child's
 * downFile runs. EventBus subscribers under tags HZ000111, HZ000112, HZ000115 and HZ000117 update
 * the label, switch to the edit bar, reload children or start a download.
 */
package com.milato.hihz.hzPro;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.adapter.MyFragmentStatePagerAdapter;
import com.milato.hihz.utils.PermissionRequestUtils;
import com.milato.hihz.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class HZProFileBrowserFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    private TabLayout tableLayout;

    private ViewPager viewPager;

    private String[] title = null;

    private MyFragmentStatePagerAdapter mAdapter;

    private ArrayList<Fragment> fragments;

    private View view = null;

    private TextView fileNum = null;

    private TextView cancelButton = null;

    private HZProCloudMovieFragment newCloudMovieFragment = null;

    private HZProCloudPictureFragment newCloudPictureFragment = null;

    private HZProCloudEventFragment newCloudEventFragment = null;

    private LinearLayout editLayout = null;

    private LinearLayout downButton = null;

    /**
     * Index of the selected tab: 0 movies, 1 pictures, 2 events. It stays 0 until a tab is
     * selected, so a download before any selection targets the movie list.
     */
    private int tabInt = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_newfilebrowser,null);
        // Registration must come before any post on the subscribed tags, and it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        ininDate();
        // The children must exist before initViewPager, which puts these references into the
        // adapter's list.
        initFragment();
        initTabLayout();
        initViewPager();
        return view;
    }

    public void initFragment(){
        // Each child comes from restoredChild, given its class and a constructor reference.
        newCloudMovieFragment = restoredChild(HZProCloudMovieFragment.class, HZProCloudMovieFragment::new);
        newCloudPictureFragment = restoredChild(HZProCloudPictureFragment.class, HZProCloudPictureFragment::new);
        newCloudEventFragment = restoredChild(HZProCloudEventFragment.class, HZProCloudEventFragment::new);
    }

    public void ininDate() {
        tableLayout = (TabLayout) view.findViewById(R.id.tlTab);
        viewPager = (ViewPager) view.findViewById(R.id.mMainViewPager);
        fileNum = (TextView) view.findViewById(R.id.file_num);
        cancelButton = (TextView)view.findViewById(R.id.cancel_button);
        editLayout = (LinearLayout)view.findViewById(R.id.edit_layout);
        downButton = (LinearLayout)view.findViewById(R.id.down_button);

        // Three titles, in the same order as the children added in initViewPager, so tab i shows
        // title i.
        title = new String[]{getResources().getString(R.string.video_button),
                getResources().getString(R.string.pic_button),getResources().getString(R.string.res_emg)};


        // Returning true consumes every touch, so the pager cannot be swiped and pages change only
        // through tab selection.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Leaving edit mode restores the tab strip, hides the edit bar and posts false
                // under HZ000113.
                tableLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                EventBus.getDefault().post(false,"HZ000113");
            }
        });

        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDownFilePermission();
            }
        });
    }

    /**
     * On API 33 and up this checks the media image and video permissions; below that it checks the
     * external storage read and write pair. The download runs at once if they are granted, or from
     * onGranted after the request, and a denial does nothing.
     */
    private void writeImagePermission(){
        if (Build.VERSION.SDK_INT >= 33) {
            if (PermissionRequestUtils.isPermissionGranted(getContext(),
                    Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)) {
                doImageStorageOperation();
            } else {
                requestPermissionsCompat(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},new PermissionRequestUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        doImageStorageOperation();
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean doNotAskAgain) {

                    }
                });
            }
        } else {
            if (PermissionRequestUtils.isPermissionGranted(getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                doImageStorageOperation();
            }
            else {
                requestPermissionsCompat(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},new PermissionRequestUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        doImageStorageOperation();
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean doNotAskAgain) {

                    }
                });
            }
        }
    }

    /**
     * Exits edit mode the same way cancel does, then asks only the child matching tabInt to
     * download. A null child, or a tabInt outside 0 to 2, skips the download.
     */
    private void doImageStorageOperation() {
        tableLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
        EventBus.getDefault().post(false,"HZ000113");

        if (tabInt == 0){
            if (newCloudMovieFragment != null){
                newCloudMovieFragment.downFile();
            }
        }else if (tabInt == 1){
            if (newCloudPictureFragment != null){
                newCloudPictureFragment.downFile();
            }
        }else if (tabInt == 2){
            if (newCloudEventFragment != null){
                newCloudEventFragment.downFile();
            }
        }

    }
    /**
     * From API 30 on, the download runs with no permission request; below that it goes through
     * writeImagePermission.
     */
    public void mDownFilePermission() {
        // 如果是Android 11及以上版本，跳过权限检查
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            doImageStorageOperation();
        } else {
            writeImagePermission();
        }
    }

    /**
     * Lets other code trigger the same download path as the down button; the boolean argument is
     * ignored.
     */
    @Subscriber(tag = "HZ000117")
    private void requestDownFile(boolean click) {
        mDownFilePermission();
    }


    private void initTabLayout() {
        tableLayout.setTabMode(TabLayout.MODE_FIXED);
    }


    private void initViewPager() {
        fragments = new ArrayList<>();

        fragments.add(newCloudMovieFragment);
        fragments.add(newCloudPictureFragment);
        fragments.add(newCloudEventFragment);

        mAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(mAdapter);
        // With three pages, a limit of 2 keeps all of them alive from any position. For example,
        // from page 0 both page 1 and page 2 are within two steps.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager builds the tabs from the adapter, so the listener and tab texts must
        // be set after it.
        tableLayout.setupWithViewPager(viewPager);
        tableLayout.setOnTabSelectedListener(this);

        // Each tab gets its title and its index as an Integer tag, which onTabSelected unboxes.
        // The title array must not be longer than the tab count, or getTabAt returns null here.
        for (int i = 0; i < title.length; i++) {
            tableLayout.getTabAt(i).setText(title[i]).setTag(i);

        }

        initViewpager();

    }
    private void initViewpager() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // The page index chooses which child's count is shown; any index other than 0 or 1
                // falls to the event list.
                if (i == 0){
                    fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudMovieFragment.getFileCount());
                }else if (i == 1){
                    fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudPictureFragment.getFileCount());
                }else {
                    fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudEventFragment.getFileCount());
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag set in initViewPager is the page index, so selecting tab 2 moves the pager to
        // the event page.
        viewPager.setCurrentItem((Integer) tab.getTag());
        for (int i = 0; i < tableLayout.getTabCount(); i++) {
            if(tableLayout.getTabAt(i) != null){
                if(i == (Integer) tab.getTag()){
                    tab.setText(title[i]);
                }
            }
        }
        // Recorded before the refresh so that a later download targets the newly chosen list.
        tabInt = (int)tab.getTag();

        // The newly selected child is reloaded with initDate(0) and its current count is shown.
        // The label is the file_count string followed by the number, so a count of 5 appends "5".
        if ((Integer) tab.getTag() ==0){
            newCloudMovieFragment.initDate(0);
            fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudMovieFragment.getFileCount());
        }else if ((Integer) tab.getTag() ==1){
            newCloudPictureFragment.initDate(0);
            fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudPictureFragment.getFileCount());
        }else if ((Integer) tab.getTag() ==2){
            newCloudEventFragment.initDate(0);
            fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudEventFragment.getFileCount());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Subscriber(tag = "HZ000111")
    private void fileSize(int size) {
        // Count pushed from elsewhere, shown with the same file_count prefix used on tab changes.
        fileNum.setText(getActivity().getResources().getString(R.string.file_count) + size);
    }


    @Subscriber(tag = "HZ000112")
    private void isVisible(boolean click) {
        // Enters edit mode: hides the tab strip with INVISIBLE, which keeps its space, and shows
        // the edit bar until cancel or a download restores them.
        tableLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.VISIBLE);
    }

    @Subscriber(tag = "HZ000115")
    private void refreshData(String string) {
        // When the stored format flag is set, it is cleared first so the full reset runs only
        // once. All three children then reload with initDate(1) and the count shows 0; otherwise
        // only the movie list reloads with initDate(0).
        boolean format = (Boolean) SPUtils.get(getActivity(),"format",false);
        if (format){
            SPUtils.put(getActivity(),"format",false);
            newCloudMovieFragment.initDate(1);
            newCloudPictureFragment.initDate(1);
            newCloudEventFragment.initDate(1);
            fileNum.setText(getActivity().getResources().getString(R.string.file_count) + "0");
        }else {
            newCloudMovieFragment.initDate(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreateView, so the bus stops delivering to this fragment once
        // it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {

    }
}
