/*
 * Hosts three child fragments for videos, pictures and event files in a ViewPager driven by a
 * TabLayout, with a file-count label and an edit bar that replaces the tab bar while files are
 * being selected. Swiping is disabled, so pages change only through tab selection, which records
 * the index in tabInt. tabInt later decides which child's downFile runs. EventBus subscriptions
 * let other code show the edit bar, set the count, start a download or reload after a format.
 * Registration happens in onCreateView and is undone in onDestroy.
 */
package com.milato.hihz;

import android.Manifest;
import android.net.NetworkInfo;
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
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.SPUtils;

import java.util.ArrayList;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 视频文件浏览
 */

public class NewFileBrowserFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener, MainActivity.NetWorkStateChangeListener {

    private String[] title = null;
    private View view = null;
    private TabLayout tableLayout;
    private ViewPager viewPager;
    private com.milato.hihz.adapter.MyFragmentStatePagerAdapter mAdapter;
    private ArrayList<Fragment> fragments;
    private TextView fileNum = null;
    private TextView cancelButton = null;
    private NewCloudMovieFragment newCloudMovieFragment = null;
    private NewCloudPictureFragment newCloudPictureFragment = null;
    private NewCloudEventFragment newCloudEventFragment = null;
    private LinearLayout editLayout = null;
    private LinearLayout downButton = null;

    private int tabInt = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout_* attributes on the root of
        // fragment_newfilebrowser are not applied.
        view = inflater.inflate(R.layout.fragment_newfilebrowser, null);
        // Pairs with the unregister in onDestroy; the @Subscriber methods below receive posts only
        // between these two calls.
        EventBus.getDefault().register(this);
        // Order matters: ininDate finds the views and fills title, and initFragment sets the three
        // child fields. initViewPager then reads all of these, and would add nulls to the adapter
        // list or fail on null views if it ran first.
        ininDate();
        initFragment();
        initTabLayout();
        initViewPager();
        return view;
    }

    //初始化fragment
    public void initFragment() {
        // Each child comes from restoredChild, given its class and a constructor reference; the
        // fields are used directly later, so they must be set before initViewPager.
        newCloudMovieFragment = restoredChild(NewCloudMovieFragment.class, NewCloudMovieFragment::new);
        newCloudPictureFragment = restoredChild(NewCloudPictureFragment.class, NewCloudPictureFragment::new);
        newCloudEventFragment = restoredChild(NewCloudEventFragment.class, NewCloudEventFragment::new);
    }

    public void ininDate() {
        tableLayout = (TabLayout) view.findViewById(R.id.tlTab);
        viewPager = (ViewPager) view.findViewById(R.id.mMainViewPager);
        fileNum = (TextView) view.findViewById(R.id.file_num);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        editLayout = (LinearLayout) view.findViewById(R.id.edit_layout);
        downButton = (LinearLayout) view.findViewById(R.id.down_button);
        // The three titles are index-matched to the tabs: 0 video, 1 picture, 2 event. This is the
        // same order the fragments are added in initViewPager and the same values tabInt takes.
        String[] str = {getResources().getString(R.string.video_button), getResources().getString(R.string.pic_button), getResources().getString(R.string.res_emg)};
        title = str;
        // Returning true consumes every touch, so the pager cannot be swiped. onTabSelected
        // calling setCurrentItem is the only way pages change.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        //点击取消全选
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves edit mode by restoring the tab bar, hiding the edit bar and posting false
                // under tag HZ000113. The download path does the same three steps.
                tableLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                EventBus.getDefault().post(false, "HZ000113");
            }
        });
        //点击下载选中的文件
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownFilePermission();
            }
        });
    }

    /**
     * Only API 23–29 checks permissions: both storage permissions must be granted before anything
     * happens. Below 23 and from 30 up it goes straight to the download steps. Each download
     * branch leaves edit mode, then calls downFile on the child picked by tabInt. A tabInt outside
     * 0–2 or a null child downloads nothing.
     */
    public void mDownFilePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 30) {
                tableLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                EventBus.getDefault().post(false, "HZ000113");
                if (tabInt == 0) {
                    if (newCloudMovieFragment != null) {
                        newCloudMovieFragment.downFile();
                    }
                } else if (tabInt == 1) {
                    if (newCloudPictureFragment != null) {
                        newCloudPictureFragment.downFile();
                    }
                } else if (tabInt == 2) {
                    if (newCloudEventFragment != null) {
                        newCloudEventFragment.downFile();
                    }
                }
            } else {
                boolean flag1 = RequestPermission.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean flag2 = RequestPermission.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (flag1 && flag2) {
                    tableLayout.setVisibility(View.VISIBLE);
                    editLayout.setVisibility(View.GONE);
                    EventBus.getDefault().post(false, "HZ000113");
                    if (tabInt == 0) {
                        if (newCloudMovieFragment != null) {
                            newCloudMovieFragment.downFile();
                        }
                    } else if (tabInt == 1) {
                        if (newCloudPictureFragment != null) {
                            newCloudPictureFragment.downFile();
                        }
                    } else if (tabInt == 2) {
                        if (newCloudEventFragment != null) {
                            newCloudEventFragment.downFile();
                        }
                    }
                } else {
                    // When either permission is missing, only the request with code 10002 is made;
                    // the edit bar stays visible and nothing is downloaded in this call.
                    RequestPermission.requestPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10002);
                }
            }
        } else {
            tableLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            EventBus.getDefault().post(false, "HZ000113");
            if (tabInt == 0) {
                if (newCloudMovieFragment != null) {
                    newCloudMovieFragment.downFile();
                }
            } else if (tabInt == 1) {
                if (newCloudPictureFragment != null) {
                    newCloudPictureFragment.downFile();
                }
            } else if (tabInt == 2) {
                if (newCloudEventFragment != null) {
                    newCloudEventFragment.downFile();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 下载选中的文件
     */
    @Subscriber(tag = "HZ000117")
    private void requestDownFile(boolean str) {
        mDownFilePermission();
    }

    //初始化tablayout
    private void initTabLayout() {
        //设置tablayout样式
        tableLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    //为viewpager加载数据
    private void initViewPager() {
        fragments = new ArrayList<>();
        fragments.add(newCloudMovieFragment);
        fragments.add(newCloudPictureFragment);
        fragments.add(newCloudEventFragment);
        // The list order (0 movie, 1 picture, 2 event) fixes the page index that title, the tab
        // tags and tabInt all rely on.
        mAdapter = new com.milato.hihz.adapter.MyFragmentStatePagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(mAdapter);
        // With three pages, a limit of 2 keeps every page alive from any position, so the child
        // fields keep pointing at live fragments while tabs switch.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager rebuilds the tabs from the adapter, so texts and tags are set
        // afterwards. The loop expects at least title.length tabs, because getTabAt returns null
        // past the end.
        tableLayout.setupWithViewPager(viewPager);
        tableLayout.setOnTabSelectedListener(this);
        for (int j = 0; j < title.length; j++) {
            // The Integer tag j is what onTabSelected unboxes to find the page, the title and
            // tabInt.
            tableLayout.getTabAt(j).setText(title[j]).setTag(j);
        }
        initViewpager();
    }

    private void initViewpager() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the count label in step with the visible page; any position other than 0
                // or 1 is treated as the event page.
                if (position == 0) {
                    fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudMovieFragment.getFileCount());
                } else if (position == 1) {
                    fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudPictureFragment.getFileCount());
                } else {
                    fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudEventFragment.getFileCount());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag is the index stored in initViewPager; unboxing a tab without a tag would throw.
        viewPager.setCurrentItem((Integer) tab.getTag());
        for (int i = 0; i < tableLayout.getTabCount(); i++) {
            if (tableLayout.getTabAt(i) != null) {
                if (i == (Integer) tab.getTag()) {
                    tab.setText(title[i]);
                }
            }
        }
        // Saved for mDownFilePermission, which uses it to choose the child whose downFile runs.
        tabInt = (Integer) tab.getTag();

        // The selected child is reloaded with initDate(0), then the label shows the file_count
        // text followed by that child's getFileCount value.
        if ((Integer) tab.getTag() == 0) {
            newCloudMovieFragment.initDate(0);
            fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudMovieFragment.getFileCount());
        } else if ((Integer) tab.getTag() == 1) {
            newCloudPictureFragment.initDate(0);
            fileNum.setText(getActivity().getResources().getString(R.string.file_count) + newCloudPictureFragment.getFileCount());
        } else if ((Integer) tab.getTag() == 2) {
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

    @Override
    public void onChange(NetworkInfo.State mWifiState) {
        // getActivity() is null once the fragment is detached, so nothing is posted to the UI
        // thread then.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NetworkInfo.State TDState = NetworkInfo.State.DISCONNECTED;
                }
            });
        }
    }

    @Subscriber(tag = "HZ000111")
    private void fileSize(int size) {
        // The label is the file_count string with size appended; a post of 12 shows that prefix
        // followed by 12.
        fileNum.setText(getActivity().getResources().getString(R.string.file_count) + size);
    }

    /**
     * 隐藏标签栏，显示编辑栏
     */
    @Subscriber(tag = "HZ000112")
    private void isVisible(boolean str) {
        // INVISIBLE keeps the tab bar's space in the layout, unlike GONE. The cancel button and
        // the download path switch the bars back.
        tableLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 格式化后刷新界面
     */
    @Subscriber(tag = "HZ000115")
    private void refreshData(String state) {
        // Acts only when the stored "format" flag is true, with false as the default. Clearing it
        // first means repeated HZ000115 posts reload the children just once per set flag. All
        // three children get initDate(1) and the label is set to 0. The String payload is not
        // used.
        if ((Boolean) SPUtils.get(getActivity(), "format", false)) {
            SPUtils.put(getActivity(), "format", false);
            newCloudMovieFragment.initDate(1);
            newCloudPictureFragment.initDate(1);
            newCloudEventFragment.initDate(1);
            fileNum.setText(getActivity().getResources().getString(R.string.file_count) + "0");
        }
    }

    @Override
    public void onDestroy() {
        // Undoes the register from onCreateView so the bus stops delivering to this fragment.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
