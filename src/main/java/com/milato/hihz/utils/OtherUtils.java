/*
 * Rebuilds the GSYVideoPlayer option list for a playback configuration, and offers three substring
 * checks on names. applyPlaybackConfig releases all players, empties the current option list,
 * builds a fresh list, appends three mediacodec entries chosen by the decoder type and installs
 * the list through GSYVideoManager. Each string check returns false for null or blank input and
 * otherwise looks for a fixed substring in any case.
 */
package com.milato.hihz.utils;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 其他工具类
 */
public class OtherUtils {

    /**
     * 应用播放配置
     */
    public static void applyPlaybackConfig(EnumUtils.GSYHardwareConfigType gsyHardwareConfigType, boolean hasSdCard) {
        // 播放器状态清理  释放所有播放器实例
        GSYVideoManager.releaseAllVideos();
        // 清除配置缓存
        clearPlaybackOptionModelList();
        // Built fresh on every call, so no options from an earlier call carry over.
        List<VideoOptionModel> videoOptionModelList = new ArrayList<>();
        videoOptionModelList.add(new VideoOptionModel(4, "opensles", 0));
        videoOptionModelList.add(new VideoOptionModel(4, "fast", 1));
        videoOptionModelList.add(new VideoOptionModel(4, "framedrop", 5));
        videoOptionModelList.add(new VideoOptionModel(4, "enable-accurate-seek", 1));
        videoOptionModelList.add(new VideoOptionModel(1, "reconnect", 1));
        videoOptionModelList.add(new VideoOptionModel(4, "max-fps", 30)); // 最大帧率为30fps
        videoOptionModelList.add(new VideoOptionModel(2, "skip_loop_filter", 48));// 跳过环路过滤(来节省cpu)
        videoOptionModelList.add(new VideoOptionModel(4, "infbuf", 1));
        videoOptionModelList.add(new VideoOptionModel(1, "probesize", 32768));
        videoOptionModelList.add(new VideoOptionModel(1, "analyzemaxduration", 500)); // 用来分析的最大媒体时长（毫秒）
        // With no SD card the value is 1; with an SD card it is 0.
        videoOptionModelList.add(new VideoOptionModel(4, "packet-buffering", !hasSdCard ? 1 : 0)); //是否使用缓冲
        videoOptionModelList.add(new VideoOptionModel(1, "skip_frame", 20)); // 跳过帧
        videoOptionModelList.add(new VideoOptionModel(1, "fflags", "fastseek")); // 启用快速拖动
        videoOptionModelList.add(new VideoOptionModel(4, "max_cached_duration", 3000)); // 最长缓冲时间为3s
        videoOptionModelList.add(new VideoOptionModel(1, "dns_cache_clear", 1)); // Clear DNS cache
        videoOptionModelList.add(new VideoOptionModel(1, "formatprobesize", 1048576)); // 设置探测的数据量
        videoOptionModelList.add(new VideoOptionModel(4, "flush_packets", 1)); // 立即发送接收到的包，减少延迟

        videoOptionModelList.add(new VideoOptionModel(1, "rtsp_transport", "tcp"));
        videoOptionModelList.add(new VideoOptionModel(1, "rtsp_transport", "tcp"));
        videoOptionModelList.add(new VideoOptionModel(1, "probesize", 10485760));
        videoOptionModelList.add(new VideoOptionModel(1, "analyzeduration", 10000000));
        videoOptionModelList.add(new VideoOptionModel(4, "packet-buffering", 0)); // 不使用缓冲
        videoOptionModelList.add(new VideoOptionModel(1, "fflags", "nobuffer")); // 不使用缓冲
        videoOptionModelList.add(new VideoOptionModel(4, "framedrop", 1)); // 丢弃过期的帧

        //获取硬件解码支持情况
        boolean hardwareDecodeSupported = MediaCodecUtil.checkHardwareDecodeSupport();

        //设置解码方式
        switch (gsyHardwareConfigType) {
            // gsyHardwareConfigType must not be null, because a switch on null throws
            // NullPointerException after the players were already released.
            // checkHardwareDecodeSupport returns false, so AUTO takes the software branch.
            case AUTO:
                if (hardwareDecodeSupported) {
                    enableHardwareDecode(videoOptionModelList);
                } else {
                    disableHardwareDecode(videoOptionModelList);
                }
                break;
            case SOFTWARE_DECODER:
                disableHardwareDecode(videoOptionModelList);
                break;
            case HARDWARE_DECODER:
                enableHardwareDecode(videoOptionModelList);
                break;
        }
        // Installed last, after the three mediacodec entries added by the matched case.
        GSYVideoManager.instance().setOptionModelList(videoOptionModelList);
    }

    /**
     * 开启硬件解码
     */
    private static void enableHardwareDecode(List<VideoOptionModel> videoOptionModelList) {
        // 硬解器配置，开启硬件解码
        videoOptionModelList.add(new VideoOptionModel(4, "mediacodec", 1));
        // Sets the three mediacodec switches to 1. disableHardwareDecode adds the same three names
        // with 0, and each of the three listed decoder types runs exactly one of the two methods.
        videoOptionModelList.add(new VideoOptionModel(4, "mediacodec-auto-rotate", 1));
        videoOptionModelList.add(new VideoOptionModel(4, "mediacodec-handle-resolution-change", 1));
    }

    /**
     * 关闭硬件解码
     */
    private static void disableHardwareDecode(List<VideoOptionModel> videoOptionModelList) {
        // 软解器配置，关闭硬件解码
        videoOptionModelList.add(new VideoOptionModel(4, "mediacodec", 0));
        videoOptionModelList.add(new VideoOptionModel(4, "mediacodec-auto-rotate", 0));
        videoOptionModelList.add(new VideoOptionModel(4, "mediacodec-handle-resolution-change", 0));
    }

    /**
     * 清除播放设置
     */
    public static void clearPlaybackOptionModelList() {
        // Installs an empty list and drops any earlier options. applyPlaybackConfig calls it
        // before it builds the new list.
        GSYVideoManager.instance().setOptionModelList(new ArrayList<>());
    }

    // 判断是否包含 GEELY2K
    public static boolean containsSpecialKeyword(String input) {
        // Null or whitespace-only input is false. Otherwise the test is case-insensitive, for
        // example "geely2k-x" gives true.
        if (input == null || input.trim().isEmpty()) {
            return false;
        }
        String[] strings = {"GEELY2K"};
        String value = strings[0];
        return input.toUpperCase().contains(value.toUpperCase());
    }

    public static boolean isNotEqualIgnoreCase(String input) {
        if (input == null || input.trim().isEmpty()) {
            return false;
        }
        // True when the input contains "F86" in any case, for example "xf86" gives true.
        String[] strings = {"F86",};
        String value = strings[0];
        return input.toUpperCase().contains(value.toUpperCase());
    }

    /**
     * 监控专用
     */
    public static boolean isParkingMonitor(String input) {
        // Locale.ROOT keeps the uppercasing independent of the device language; null or blank
        // input is false.
        return !StringUtils.isBlank(input) && input.toUpperCase(Locale.ROOT).contains("LYNKCO");
    }
}
