/*
 * Hosts three file-list tabs (movies, pictures, events) in a ViewPager driven by a fixed-mode
 * TabLayout, and runs the edit and download bar for them. The child fragments are obtained through
 * restoredChild, with a constructor supplied as the fallback. An HZ000112 event enters edit mode
 * by hiding the tabs and showing the edit bar. Cancel or download posts false on HZ000113 to turn
 * off selection in the children. A download, started by the button or by an HZ000117 event, checks
 * storage permission below API 30 and then calls downFile on the child for the current tab.
 */
package com.milato.hihz.socket;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.BaseFragment;
import com.milato.hihz.R;
import com.milato.hihz.adapter.MyFragmentStatePagerAdapter;
import com.milato.hihz.utils.PermissionRequestUtils;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 行车记录仪利用socket 云文件界面fragment
 */
public class SocketFileBrowserFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    /**
     * Tab labels in page order, matching the indexes in fragments.
     */
    private String[] title = null;
    private View view = null;
    private TabLayout tableLayout;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragments;
    private MyFragmentStatePagerAdapter mAdapter;
    private TextView fileNum = null;
    private TextView cancelButton = null;
    private SocketCloudMovieFragment newCloudMovieFragment = null;
    private SocketCloudPictureFragment newCloudPictureFragment = null;
    private SocketCloudEventFragment newCloudEventFragment = null;
    private LinearLayout editLayout = null;
    private LinearLayout downButton = null;
    /**
     * Index of the selected tab, set in onTabSelected; it picks which child receives downFile and
     * is 0 until a tab is selected.
     */
    private int tabInt = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_newfilebrowser, null);
        // Registration here is paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Order matters: views are looked up first, the children are created next, and the pager
        // adapter then receives those children.
        ininDate();
        initFragment();
        initTabLayout();
        initViewPager();
        return view;
    }

    public void initFragment() {
        newCloudMovieFragment = restoredChild(SocketCloudMovieFragment.class, SocketCloudMovieFragment::new);
        newCloudPictureFragment = restoredChild(SocketCloudPictureFragment.class, SocketCloudPictureFragment::new);
        newCloudEventFragment = restoredChild(SocketCloudEventFragment.class, SocketCloudEventFragment::new);
    }

    public void ininDate() {
        tableLayout = view.findViewById(R.id.tlTab);
        viewPager = view.findViewById(R.id.mMainViewPager);
        fileNum = view.findViewById(R.id.file_num);
        cancelButton = view.findViewById(R.id.cancel_button);
        editLayout = view.findViewById(R.id.edit_layout);
        downButton = view.findViewById(R.id.down_button);
        title = new String[]{getResources().getString(R.string.video_button), getResources().getString(R.string.pic_button), getResources().getString(R.string.res_emg)};

        // Consuming every touch blocks swiping, so pages change only through the tabs.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tableLayout.setVisibility(View.VISIBLE);
                editLayout.setVisibility(View.GONE);
                // Posting false on HZ000113 leaves selection mode in the children, for example
                // through isGone in the picture fragment.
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

    private void writeImagePermission() {
        // From API 33 the media read permissions are checked; below that, external storage read
        // and write are checked. If permission is denied, nothing happens and no download starts.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean hasPermission = PermissionRequestUtils.isPermissionGranted(getContext(), Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
            if (hasPermission) {
                doImageStorageOperation();
            } else {
                requestPermissionsCompat(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}, new PermissionRequestUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        doImageStorageOperation();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions, boolean allPermissionsDenied) {
                    }
                });
            }
        } else {
            boolean hasPermission = PermissionRequestUtils.isPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission) {
                doImageStorageOperation();
            } else {
                requestPermissionsCompat(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionRequestUtils.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        doImageStorageOperation();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermissions, boolean allPermissionsDenied) {
                    }
                });
            }
        }
    }

    /**
     * Edit mode is closed first, then tabInt picks the child that builds and runs its own download
     * queue. Any other index does nothing.
     */
    private void doImageStorageOperation() {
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


    public void mDownFilePermission() {
        // From API 30 the download runs without any permission request.
        if (Build.VERSION.SDK_INT >= 30) {
            // no storage permission is requested on API 30 and above
            doImageStorageOperation();
        } else {
            writeImagePermission();
        }
    }

    /**
     * Lets other code start the same download path; the boolean is ignored.
     */
    @Subscriber(tag = "HZ000117")
    private void requestDownFile(boolean b) {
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
        // With three pages, a limit of 2 keeps every page retained, so each child stays alive
        // while its tab is off screen.
        viewPager.setOffscreenPageLimit(fragments.size() - 1);

        tableLayout.setupWithViewPager(viewPager);
        tableLayout.setOnTabSelectedListener(this);
        // Each tab is tagged with its index, which onTabSelected reads back for both the page and
        // tabInt.
        for (int i = 0; i < title.length; i++) {
            tableLayout.getTabAt(i).setText(title[i]).setTag(i);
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
                if (fragments != null) {
                    Fragment fragment = fragments.get(position);
                    if (fragment instanceof SocketCloudMovieFragment) {
                        ((SocketCloudMovieFragment) fragment).initData();
                    } else if (fragment instanceof SocketCloudPictureFragment) {
                        ((SocketCloudPictureFragment) fragment).initData();
                    } else if (fragment instanceof SocketCloudEventFragment) {
                        ((SocketCloudEventFragment) fragment).initData();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Changing the current item fires onPageSelected, which reloads the list on that page.
        viewPager.setCurrentItem((Integer) tab.getTag());
        for (int i = 0; i < tableLayout.getTabCount(); i++) {
            if (tableLayout.getTabAt(i) != null) {
                if (i == (Integer) tab.getTag()) {
                    tab.setText(title[i]);
                }
            }
        }
        tabInt = (int) tab.getTag();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View view) {
    }

    @Subscriber(tag = "HZ000112")
    private void isVisible(boolean b) {
        // INVISIBLE keeps the tab row's space, so the layout doesn't shift while the edit bar is
        // visible.
        tableLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
