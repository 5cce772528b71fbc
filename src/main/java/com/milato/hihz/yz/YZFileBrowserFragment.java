/*
 * Hosts three paged child fragments (movie, picture, event) under a fixed tab strip and routes
 * download and playback actions to them. onCreateView binds the views, builds the children and
 * wires the tabs to the pager. Tab selection sets tabInt, which doImageStorageOperation later
 * reads to pick which child downloads. EventBus tags switch between the tab strip and the edit
 * bar, trigger downloads, and start entering camera playback. Camera requests run on a shared task
 * pool; while recording, a stop request is sent first and its completion chains into the playback
 * request, whose reply refreshes the visible child on the UI thread.
 */
package com.milato.hihz.yz;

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
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.PermissionRequestUtils;
import com.milato.hihz.yz.utils.YZCommand;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

//YZ 文件浏览逻辑
public class YZFileBrowserFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, View.OnClickListener {

	/**
	 * Tab labels in pager order; index i is also tab i's tag and the tabInt value that selects the
	 * matching child.
	 */
	private String[] title = null;
	private View view = null;
	private TabLayout tableLayout;
	private ViewPager viewPager;
	private TextView fileNum = null;

	private MyFragmentStatePagerAdapter mAdapter;
	private TextView cancelButton = null;
	private YZCloudMovieFragment newCloudMovieFragment = null;
	private YZCloudPictureFragment newCloudPictureFragment = null;
	private YZCloudEventFragment newCloudEventFragment = null;
	private LinearLayout editLayout = null;
	private LinearLayout downButton = null;
	/**
	 * Pager order is movie, picture, event; onPageSelected and the playback refresh index into
	 * this list by page position.
	 */
	private ArrayList<Fragment> fragments;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_newfilebrowser, null);
		// Paired with the unregister call in onDestroy.
		EventBus.getDefault().register(this);

		// Order matters: ininDate binds the views and titles that the tab and pager setup use, and
		// initFragment must fill the child fields before initViewPager adds them to the list.
		ininDate();
		initFragment();
		initTabLayout();
		initViewPager();

		return view;
	}

	public void initFragment() {
		// Each child comes from restoredChild, given its class and a constructor reference, and
		// lands in the field that doImageStorageOperation and the pager list read.
		newCloudMovieFragment = restoredChild(YZCloudMovieFragment.class, YZCloudMovieFragment::new);
		newCloudPictureFragment = restoredChild(YZCloudPictureFragment.class, YZCloudPictureFragment::new);
		newCloudEventFragment = restoredChild(YZCloudEventFragment.class, YZCloudEventFragment::new);
	}

	public void ininDate() {
		tableLayout = view.findViewById(R.id.tlTab);
		viewPager = view.findViewById(R.id.mMainViewPager);
		fileNum = view.findViewById(R.id.file_num);
		cancelButton = view.findViewById(R.id.cancel_button);
		editLayout = view.findViewById(R.id.edit_layout);
		downButton = view.findViewById(R.id.down_button);
		title = new String[]{getResources().getString(R.string.video_button), getResources().getString(R.string.pic_button), getResources().getString(R.string.res_emg)};

		// Returning true consumes every touch, so the pager cannot be swiped and pages change only
		// through tab selection.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {

				return true;
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tableLayout.setVisibility(View.VISIBLE);
				editLayout.setVisibility(View.GONE);

				// Same reset that doImageStorageOperation performs before a download: show the
				// tabs, hide the edit bar and post false under HZ000113.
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

	/**
	 * 下载文件权限
	 */
	private void writeImagePermission() {
		if (Build.VERSION.SDK_INT >= 33) {
			if (PermissionRequestUtils.isPermissionGranted(getContext(), Manifest.permission.READ_MEDIA_IMAGES,Manifest.permission.READ_MEDIA_VIDEO)) {
			  doImageStorageOperation();
			} else {
				requestPermissionsCompat(new String[]{
				   Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
				}, new PermissionRequestUtils.PermissionCallback() {
					@Override
					public void onGranted() {
						doImageStorageOperation();
					}
					@Override
					public void onDenied(List<String> deniedPermissions, boolean permanentlyDenied) {

					}
				});
			}
		}else {
			// The download runs at once when both storage permissions are already held, otherwise
			// only after the request callback reports them granted; a denial leaves the edit bar
			// showing.
			if (PermissionRequestUtils.isPermissionGranted(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				doImageStorageOperation();
			} else {
				requestPermissionsCompat(new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, new PermissionRequestUtils.PermissionCallback() {
					@Override
					public void onGranted() {
						doImageStorageOperation();
					}
					@Override
					public void onDenied(List<String> deniedPermissions, boolean permanentlyDenied) {

					}
				});
			}
		}


	}

	private void doImageStorageOperation() {
		tableLayout.setVisibility(View.VISIBLE);
		editLayout.setVisibility(View.GONE);

		EventBus.getDefault().post(false, "HZ000113");

		// Selection follows the last tab; for example, tabInt 1 after selecting the second tab
		// makes the picture child download. A value outside 0..2 or a null child does nothing.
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
		//Android 11+ 直接下载，无需申请存储权限
		if (Build.VERSION.SDK_INT >= 30) {
			doImageStorageOperation();
		} else {
			writeImagePermission();
		}
	}

	/**
	 * The posted boolean is ignored; any event under HZ000117 starts the same version-dependent
	 * download path.
	 */
	@Subscriber(tag = "HZ000117")
	private void requestDownFile(boolean b) {
		mDownFilePermission();
	}

	private void initTabLayout() {
		//设置TabLayout的模式
		tableLayout.setTabMode(TabLayout.MODE_FIXED);
	}

	private void initViewPager() {
		fragments = new ArrayList<Fragment>();
		fragments.add(newCloudMovieFragment);
		fragments.add(newCloudPictureFragment);
		fragments.add(newCloudEventFragment);
		mAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(mAdapter);
		// With three pages, a limit of 2 keeps every child attached whichever page is shown.
		viewPager.setOffscreenPageLimit(2);
		//将TabLayout和ViewPager关联起来。
		tableLayout.setupWithViewPager(viewPager);
		//监听Tab选择
		tableLayout.setOnTabSelectedListener(this);
		// setupWithViewPager rebuilds the tabs from the adapter, so text and Integer tags must be
		// set after it; getTabAt assumes the adapter has at least as many pages as there are
		// titles.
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
					// Refreshes the newly shown child by calling its initDate; position indexes
					// fragments directly.
					Fragment fragment = fragments.get(position);
					if (fragment instanceof YZCloudMovieFragment) {
						((YZCloudMovieFragment) fragment).initDate();
					} else if (fragment instanceof YZCloudPictureFragment) {
						((YZCloudPictureFragment) fragment).initDate();
					} else if (fragment instanceof YZCloudEventFragment) {
						((YZCloudEventFragment) fragment).initDate();
					}

				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Index of the last selected tab; it starts at 0 to match the pager's first page.
	 */
	private int tabInt = 0;


	@Override
	public void onClick(View view) {

	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The tag is the Integer set in initViewPager, and unboxing a tab without one would throw.
		viewPager.setCurrentItem((int) tab.getTag());
		for (int i = 0; i < tableLayout.getTabCount(); i++) {
			if (tableLayout.getTabAt(i) != null) {
				if (i == (int) tab.getTag()) {
					tab.setText(title[i]);
				}
			}
		}
		// Stored last, so a later download is routed to this page.
		tabInt = (int) tab.getTag();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	@Subscriber(tag = "HZ000112")
	private void isVisible(boolean b) {
		// Reverse of the cancel handler: hides the tab strip while keeping its space and shows the
		// edit bar; the boolean is ignored.
		tableLayout.setVisibility(View.INVISIBLE);
		editLayout.setVisibility(View.VISIBLE);
	}

	@Subscriber(tag = "HZ000115")
	private void intoDVRFile(String std) {
		// While the camera reports recording, rec=0 is sent first, and that task's completion then
		// enters playback, so the two requests run one after the other; otherwise playback is
		// entered directly.
		if (YZCommand.isIsCurrentRecording()) {
			mYZDVRItemSettingTask("rec", "0");
		} else {
			mYZDVREnterPlayBackTask();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	String yzEnterSettingTaskResult = null;
	String yzItemSettingTaskResult = null;

	private void mYZDVREnterPlayBackTask() {
		// Loading shows on the caller's thread; the runnable dismisses it through runOnUiThread
		// after the blocking request returns.
		showLoading();
		final Runnable runnable = () -> {
			URL url = null;
			try {
				url = new URL(YZCommand.getEnterPlayBack());
			} catch (Exception e) {
				// A malformed URL surfaces as an unchecked exception on the pool thread before any
				// request is sent.
				throw new RuntimeException(e);
			}

			yzEnterSettingTaskResult = CameraCommand.sendRequest(url);
			// The check comes before requireActivity, which throws once the fragment is detached.
			if (!isAdded()) {
				return;
			}
			requireActivity().runOnUiThread(() -> {
				forceDismissLoading();
				if (fragments != null) {
					// Refreshes whichever child is visible when the response arrives, not the one
					// shown when the request started.
					Fragment fragment = fragments.get(viewPager.getCurrentItem());
					if (fragment instanceof YZCloudMovieFragment) {
						((YZCloudMovieFragment) fragment).initDate();
					} else if (fragment instanceof YZCloudPictureFragment) {
						((YZCloudPictureFragment) fragment).initDate();
					} else if (fragment instanceof YZCloudEventFragment) {
						((YZCloudEventFragment) fragment).initDate();
					}
				}
			});
		};
		ShortTimeTaskPool.getInstance().getPool().execute(runnable);
	}

	private void mYZDVRItemSettingTask(String key, String count) {
		final Runnable runnable = () -> {
			URL url = null;
			try {
				url = new URL(YZCommand.setParamValue(key, count));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// sendRequest blocks this pool thread; only a "rec" key, matched case-insensitively,
			// chains on to recorderStateResult.
			yzItemSettingTaskResult = CameraCommand.sendRequest(url);
			if (key.equalsIgnoreCase("rec")) {
				recorderStateResult(count, yzItemSettingTaskResult);
			}
		};
		ShortTimeTaskPool.getInstance().getPool().execute(runnable);
	}

	private void recorderStateResult(String count, String result) {
		//设置停止录像状态
		if (count.equals("0")) {
			YZCommand.isStopRecord = true;
		}
		mYZDVREnterPlayBackTask();
	}
}
