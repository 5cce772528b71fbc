/*
 * Hosts three child lists (movie, picture, event) in a ViewPager whose pages change only through a
 * fixed TabLayout, and coordinates their edit and download mode through event-bus tags.
 * onCreateView binds views, obtains the three children, then wires tabs to pager; that order
 * matters because initViewPager reads the children and the title array set earlier. A download
 * request, from the download button or the "HZ000117" event, checks storage permissions only below
 * Android R, then leaves edit mode and calls downFile on the child matching the last selected tab.
 * The "HZ000115" event puts the camera into playback on a pool thread, first sending "rec" set to
 * "0" if it is recording, then refreshes the current child on the UI thread.
 */
package com.milato.hihz.sgk;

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
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.sgk.utils.SGKCommand;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.PermissionRequestUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class SGKFileBrowserFragment  extends BaseFragment  implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    private ViewPager viewPager;
    private TabLayout tableLayout;
    private ArrayList<Fragment> fragments;
    private MyFragmentStatePagerAdapter mAdapter;
    private String title[]=null;
    private View view =null;
    private TextView fileNum=null;
    private TextView cancelButton=null;

    private SGKCloudMovieFragment newCloudMovieFragment=null;
    private SGKCloudPictureFragment newCloudPictureFragment =null;

    private SGKCloudEventFragment newCloudEventFragment =null;

    private LinearLayout editLayout=null;

    private LinearLayout downButton=null;

    /**
     * Index of the last selected tab (0 movie, 1 picture, 2 event), set in onTabSelected and read
     * by doImageStorageOperation; it starts at 0, so a download before any tab change goes to the
     * movie child.
     */
    private int tabInt=0;


    /**
     * Raw response strings of the last playback and setting requests, written from pool threads.
     */
    String sgkEnterSettingTaskResult=null;
    String sgkItemSettingTaskResult=null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =inflater.inflate(R.layout.fragment_newfilebrowser,null);
        // Enables the @Subscriber methods below; paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        // Views and titles must exist before initViewPager labels the tabs, and the children must
        // exist before they are put into the pager list.
        ininDate();
        initFragment();
        initTabLayout();
        initViewPager();
        return view;
    }
    public void initFragment(){
        // Each child comes from restoredChild with its class and a constructor reference; all
        // three fields must be set before initViewPager adds them to the list.
        newCloudMovieFragment=restoredChild(SGKCloudMovieFragment.class, SGKCloudMovieFragment::new);
        newCloudPictureFragment =restoredChild(SGKCloudPictureFragment.class, SGKCloudPictureFragment::new);
        newCloudEventFragment=restoredChild(SGKCloudEventFragment.class, SGKCloudEventFragment::new);
    }
    public  void ininDate(){
        tableLayout = (TabLayout) view.findViewById(R.id.tlTab);
        viewPager = (ViewPager) view.findViewById(R.id.mMainViewPager);
        fileNum=(TextView) view.findViewById(R.id.file_num);

        cancelButton=(TextView)view. findViewById(R.id.cancel_button);

        editLayout=(LinearLayout) view.findViewById(R.id.edit_layout);
        downButton=(LinearLayout)  view.findViewById(R.id.down_button);

        // Order must match the fragment order in initViewPager, because title[i] labels tab i.
        title=new String[]{
                getResources().getString(R.string.video_button),
                getResources().getString(R.string.pic_button),
                getResources().getString(R.string.res_emg)};


        // Returning true consumes every touch, so swiping is disabled and pages change only
        // through setCurrentItem in onTabSelected.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Leaves edit mode: shows the tabs, hides the edit bar and posts false under tag
        // "HZ000113".
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tableLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                EventBus.getDefault().post(false, "HZ000113");

            }
        });
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDownFilePermission();

            }
        });
        fileNum.setVisibility(View.GONE);

    }
    private void writeImagePermission(){
        // On API 33 and later the media read permissions are used; older versions use external
        // storage read and write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionRequestUtils.isPermissionGranted(getContext(), "android.permission.READ_MEDIA_IMAGES","android.permission.READ_MEDIA_VIDEO")) {
                doImageStorageOperation();
            } else {
                // A denial does nothing, so no download starts and no message is shown.
                requestPermissionsCompat(new String[]{"android.permission.READ_MEDIA_IMAGES","android.permission.READ_MEDIA_VIDEO"}, new PermissionRequestUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        doImageStorageOperation();
                    }

                    @Override
                    public void onDenied(java.util.List<String> deniedPermissions, boolean permanentlyDenied) {

                    }
                });
            }
        } else {
            if (PermissionRequestUtils.isPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                doImageStorageOperation();
            } else {
                requestPermissionsCompat(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequestUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        doImageStorageOperation();
                    }

                    @Override
                    public void onDenied(java.util.List<String> deniedPermissions, boolean permanentlyDenied) {
                    }
                });
            }
        }
    }

    // 实际执行读/写图片的操作方法
    private void doImageStorageOperation() {
        // Leaves edit mode the same way the cancel button does before starting the download.
        tableLayout.setVisibility(View.VISIBLE);
        editLayout.setVisibility(View.GONE);
        EventBus.getDefault().post(false, "HZ000113");
        // Only tab indexes 0 to 2 are handled; any other value downloads nothing.
        if(tabInt==0){
            if(this.newCloudMovieFragment !=null){
                this.newCloudMovieFragment.downFile();
            }
        }else if(tabInt==1){
            if(this.newCloudPictureFragment!=null){
                this.newCloudPictureFragment.downFile();
            }
        }else if(tabInt==2){
            if(this.newCloudEventFragment!=null){
                this.newCloudEventFragment.downFile();
            }
        }

    }

    public void mDownFilePermission(){
        // Below Android 11 the storage permission is checked first; on Android 11 and later the
        // download starts without any permission request.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            writeImagePermission();
        }else{
            doImageStorageOperation();
        }
    }

    /**
     * The boolean payload is ignored; any "HZ000117" event starts the same download flow as the
     * download button.
     */
    @Subscriber(tag = "HZ000117")
    private void requestDownFile(boolean requestDownFile) {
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
        // A limit of 2 keeps all three children alive, since with three pages every page is within
        // two of the current one.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager rebuilds the tabs from the adapter, so texts and tags are set after
        // it; the loop relies on a tab existing for each title, and tag i is the index
        // onTabSelected reads back.
        tableLayout.setupWithViewPager(viewPager);
        tableLayout.setOnTabSelectedListener(this);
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
            public void onPageSelected(int position) {
                // Reloads the newly shown child through its initDate, whichever of the three types
                // it is.
                if(fragments!=null){
                    Fragment fragment=(Fragment)fragments.get(position);
                        if(fragment instanceof SGKCloudMovieFragment){
                            ((SGKCloudMovieFragment)fragment).initDate();
                        }else  if(fragment instanceof SGKCloudPictureFragment){
                            ((SGKCloudPictureFragment)fragment).initDate();
                         }else  if(fragment instanceof SGKCloudEventFragment){
                            ((SGKCloudEventFragment)fragment).initDate();
                        }

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag is the Integer index set in initViewPager; moving the pager also fires
        // onPageSelected, which refreshes that child.
        viewPager.setCurrentItem((Integer) tab.getTag());
        // Only the selected tab has its text reset to its title; other tabs are left unchanged.
        for (int i = 0; i < tableLayout.getTabCount(); i++) {
            if (tableLayout.getTabAt(i) != null) {
                if (i == (Integer) tab.getTag()) {
                    tab.setText(title[i]);
                }
            }
        }
        // Remembered so a later download targets the child on this tab.
        tabInt=(int)tab.getTag();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }



    @Override
    public void onClick(View v) {
    }

    /**
     * Enters edit mode: the tabs become invisible but keep their space, and the edit bar is shown;
     * the payload is ignored.
     */
    @Subscriber(tag = "HZ000112")
    private void isVisible(boolean isVisible) {
        tableLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.VISIBLE);
    }

    @Subscriber(tag = "HZ000115")
    private void intoDVRFile(String intoDVRFile) {
        // If recording, a "rec" = "0" setting is sent first and its completion enters playback;
        // otherwise playback is entered directly.
        if(SGKCommand.isIsCurrentRecording()){
            mSGKDVRItemSettingTask("rec","0");
        }else{
            mSGKDVREnterPlayBackTask();
        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }



    private void mSGKDVREnterPlayBackTask() {
        // Shown on the calling thread and dismissed in the UI-thread callback below.
        showLoading();
        Runnable r = () -> {
            URL adas = null;
            try {
                // A failure building the URL is rethrown unchecked inside the pool task.
                adas = new URL(SGKCommand.getEnterPlayBack());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkEnterSettingTaskResult= CameraCommand.sendRequest(adas);
            // If the fragment was detached during the request, the UI step is skipped, since
            // requireActivity would throw.
            if(!isAdded()){
                return ;
            }
            requireActivity().runOnUiThread(() -> {
                forceDismissLoading();
                if(this.fragments !=null){
                    // After entering playback, only the child on the current page reloads its
                    // data.
                    Fragment fragment=(Fragment)this. fragments.get(viewPager.getCurrentItem());
                    if(fragment instanceof SGKCloudMovieFragment){
                        ((SGKCloudMovieFragment)fragment).initDate();
                    }else  if(fragment instanceof SGKCloudPictureFragment){
                        ((SGKCloudPictureFragment)fragment).initDate();
                    }else  if(fragment instanceof SGKCloudEventFragment){
                        ((SGKCloudEventFragment)fragment).initDate();
                    }
                }
            });
        };
        ShortTimeTaskPool.getInstance().getPool().execute(r);
    }


    /**
     * No loading indicator is shown here; the playback task this chains into shows its own.
     */
    private void mSGKDVRItemSettingTask(String item,String value) {
        Runnable r = () -> {
            URL adas = null;
            try {
                adas = new URL(SGKCommand.setParamValue(item,value));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sgkItemSettingTaskResult= CameraCommand.sendRequest(adas);

            // Only the "rec" item chains into playback entry; other items just store the response.
            if(item.equalsIgnoreCase("rec")){
                this.recorderStateResult(value,sgkItemSettingTaskResult);
            }

        };
        ShortTimeTaskPool.getInstance().getPool().execute(r);
    }



    /**
     * Runs on the pool thread; "0" sets the stop-record flag, and playback is entered for any
     * value.
     */
    private void recorderStateResult(String value,String sgkItemSettingTaskResult){
        if(value.equals("0")){
            SGKCommand.isStopRecord=true;
        }
        mSGKDVREnterPlayBackTask();
    }


}
