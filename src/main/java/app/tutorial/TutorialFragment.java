/*
 * Shows a screen of tutorial video groups, one row per device, and opens that device's video list
 * when a row is tapped. When the view is created, the channel name decides whether the English or
 * the Chinese embedded JSON catalog is used, and the same flag hides one row in English.
 * loadTutorials parses the chosen catalog once into tutorialGroups, a map from device key to an
 * ordered list of TutorialVideo. That map is the state shared with the five click handlers. Each
 * handler reads its device's list from the map at tap time and passes it, with a title, to
 * TutorialActivity, so the map must be built before any row is tapped.
 */
package app.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model.TutorialVideo;
import app.util.DeviceUtils;
import com.pelroria.camera.TutorialActivity;
import com.dy.capture.google.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalog strings and the parsed map are instance fields, so they live as long as this
 * fragment instance rather than its view. A view recreated on the same instance reuses the map
 * that was already parsed.
 */
public class TutorialFragment extends BaseLayoutFragment {

    /**
     * Catalog used whenever the channel is not "google". It is a JSON array of 30 objects, each
     * with the string keys device, title, time, thum_url and video_url, all of which loadTutorials
     * requires. The device values are the five keys the click handlers look up. Entries for one
     * device need not be adjacent, because grouping keeps array order within each device. time is
     * a display string such as 01:22 and is passed through unparsed.
     */
    public String tutorialJsonZh = "[{\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"首次使用\",\n" +
            "    \"time\": \"01:22\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1FK42117Ro/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"AI追踪拍摄\",\n" +
            "    \"time\": \"02:26\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1VF4m1u7Eh/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"按键功能\",\n" +
            "    \"time\": \"01:20\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV13m41197q8/?spm_id_from=333.999.0.0&vd_source=3dc0cb688cae3d2bdd2e78d342251892\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"拍摄模式\",\n" +
            "    \"time\": \"01:09\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1om411X7nK/?spm_id_from=333.999.0.0&vd_source=3dc0cb688cae3d2bdd2e78d342251892\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"两种竖拍方式\",\n" +
            "    \"time\": \"00:51\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1tK42117Ku/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"两种姿态模式的切换\",\n" +
            "    \"time\": \"00:32\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1Yt421W78N/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"APP 使用\",\n" +
            "    \"time\": \"01:47\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1UT4m1U7CV/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"充电方式与反向充电\",\n" +
            "    \"time\": \"00:40\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1X7421K7Zs/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 2s\",\n" +
            "    \"title\": \"首次使用教程\",\n" +
            "    \"time\": \"01:36\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_capture_2s.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1AQ4y16713/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 2s\",\n" +
            "    \"title\": \"按键功能介绍\",\n" +
            "    \"time\": \"03:51\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_capture_2s.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1ry4y1V7GF?p=2\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 2s\",\n" +
            "    \"title\": \"常见错误示范\",\n" +
            "    \"time\": \"02:42\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_capture_2s.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1ry4y1V7GF?p=3\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 2s\",\n" +
            "    \"title\": \"三大基本模式\",\n" +
            "    \"time\": \"02:22\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_capture_2s.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1ry4y1V7GF?p=4\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture Pi\",\n" +
            "    \"title\": \"快速上手\",\n" +
            "    \"time\": \"01:41\",\n" +
            "    \"thum_url\": \"http://cdn.vendor.example/M62z10xfHFhWDKQp9N02IlygbCNKNAXi/capture_pi_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1QU4y1M7ku/?buvid=Z04A2700D675E1C34F119DEB85AFA4B8C642&is_story_h5=false&mid=chfihPnSK8DyxHpKv4UlXA%3D%3D&p=1&share_from=ugc&share_medium=iphone&share_plat=ios&share_session_id=4AA6EC49-9D1C-4B55-9C22-F7EFC6534524&share_source=WEIXIN&share_tag=s_i&timestamp=1672833525&unique_k=9HKbNa9&up_id=454319598\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture Pi\",\n" +
            "    \"title\": \"按键功能介绍\",\n" +
            "    \"time\": \"03:15\",\n" +
            "    \"thum_url\": \"http://cdn.vendor.example/M62z10xfHFhWDKQp9N02IlygbCNKNAXi/capture_pi_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1Sb4y1z75E?p=2\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture Pi\",\n" +
            "    \"title\": \"常见错误示范\",\n" +
            "    \"time\": \"01:36\",\n" +
            "    \"thum_url\": \"http://cdn.vendor.example/M62z10xfHFhWDKQp9N02IlygbCNKNAXi/capture_pi_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1Sb4y1z75E?p=4\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture Pi\",\n" +
            "    \"title\": \"三大基本模式\",\n" +
            "    \"time\": \"02:20\",\n" +
            "    \"thum_url\": \"http://cdn.vendor.example/M62z10xfHFhWDKQp9N02IlygbCNKNAXi/capture_pi_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1Sb4y1z75E?p=3\"\n" +
            "}, {\n" +
            "    \"device\": \"CM8\",\n" +
            "    \"title\": \"PF模式\",\n" +
            "    \"time\": \"00:47\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/cm8_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1MNNtzHEif\"\n" +
            "}, {\n" +
            "    \"device\": \"CM8\",\n" +
            "    \"title\": \"F模式\",\n" +
            "    \"time\": \"00:34\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/cm8_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1TNNtzHE6K\"\n" +
            "}, {\n" +
            "    \"device\": \"CM8\",\n" +
            "    \"title\": \"L模式\",\n" +
            "    \"time\": \"00:37\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/cm8_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1MNNtzHEjg\"\n" +
            "}, {\n" +
            "    \"device\": \"CM8\",\n" +
            "    \"title\": \"POV模式\",\n" +
            "    \"time\": \"00:47\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/cm8_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1tNNtzHEDx\"\n" +
            "}, {\n" +
            "    \"device\": \"CM8\",\n" +
            "    \"title\": \"V模式\",\n" +
            "    \"time\": \"00:47\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/cm8_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1MNNtzHEK4\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"基础操作\",\n" +
            "    \"time\": \"01:49\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1NV411Q79b/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"降噪功能\",\n" +
            "    \"time\": \"00:19\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1PQ4y1c7Yq/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"手机链接\",\n" +
            "    \"time\": \"00:28\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV13N4y1J78V/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"电脑链接\",\n" +
            "    \"time\": \"00:31\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1g5411y7qE/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"充电方式\",\n" +
            "    \"time\": \"00:30\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1cZ4y1n7Q3/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"外放模式\",\n" +
            "    \"time\": \"00:23\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV16a4y1k7Le/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"静音功能\",\n" +
            "    \"time\": \"00:27\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1fe411a7DJ/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"音量键调节\",\n" +
            "    \"time\": \"00:22\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1Zg4y127Pg/?spm_id_from=333.999.0.0\"\n" +
            "}, {\n" +
            "    \"device\": \"S6\",\n" +
            "    \"title\": \"配对方式\",\n" +
            "    \"time\": \"00:23\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/tutorials_mic_s6.jpg\",\n" +
            "    \"video_url\": \"https://www.bilibili.com/video/BV1Fc411v7y7/?spm_id_from=333.999.0.0\"\n" +
            "}]";

    /**
     * Catalog for the "google" channel: 18 objects of the same shape. It has no entries for the
     * key read by openS6List, which matches the row hidden in bindClickListeners. Once parsed it
     * yields four keys: the key read by openCapture2sList holds 15 videos, and the other three
     * keys hold one each.
     */
    public String tutorialJsonEn = "[{\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"First Use Tutorial\",\n" +
            " \"time\": \"04:41\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/Ugx0yU5_Nuc/hqdefault.jpg?sqp=-oaymwEjCNACELwBSFryq4qpAxUIARUAAAAAGAElAADIQj0AgKJDeAE=&rs=AOn4CLByepjC7XjGqr7DXwPGdRBy1lFWUQ\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=Ugx0yU5_Nuc\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Have Fun With Capture 2s\",\n" +
            " \"time\": \"00:54\",\n" +
            " \"thum_url\": \"http://cdn.vendor.example/EmyiNwwL7b5vBzPH5j1KrEXSV6TTdQY9/capture2s_en_2.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=NwGrr87e-Ao\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Inception Mode\",\n" +
            " \"time\": \"00:31\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/Q6eC4QQaTAw/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=Q6eC4QQaTAw&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=2\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Hitchcock\",\n" +
            " \"time\": \"00:28\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/dn87e4YAQnY/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=dn87e4YAQnY&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=3\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Time-Lapse\",\n" +
            " \"time\": \"00:56\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/5VAE4HJLVcw/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=5VAE4HJLVcw&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=4\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"FPV\",\n" +
            " \"time\": \"00:33\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/ADuMICpImtg/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=ADuMICpImtg&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=5\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"How to Shoot in the Portrait View\",\n" +
            " \"time\": \"00:43\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/W9lKBWXIB-c/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=W9lKBWXIB-c&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=6\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Panorama\",\n" +
            " \"time\": \"00:51\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/VXoKE7AgnYA/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=VXoKE7AgnYA&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=7\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Live Stream Tracking\",\n" +
            " \"time\": \"00:39\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/5QcbgmPWK7w/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=5QcbgmPWK7w&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=8\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Tracking & Couple Mode\",\n" +
            " \"time\": \"00:49\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/9B1zyHPpZDk/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=9B1zyHPpZDk&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=9\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Gesture Control\",\n" +
            " \"time\": \"00:38\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/5nUlReR8D58/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=5nUlReR8D58&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=10\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"The Reason of Red Indicator Flashing\",\n" +
            " \"time\": \"00:29\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/NYKI0KNlO3o/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=NYKI0KNlO3o&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=11\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Original Camera Control\",\n" +
            " \"time\": \"00:33\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/xdZzTMglkco/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=xdZzTMglkco&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=12\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"PhoneGo Mode\",\n" +
            " \"time\": \"00:29\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/sdl5kB7pb_c/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=sdl5kB7pb_c&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=13\"\n" +
            "}, {\n" +
            " \"device\": \"Capture 2s\",\n" +
            " \"title\": \"Magic Clone\",\n" +
            " \"time\": \"00:41\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/EA5ImfAgf5Y/hqdefault.jpg\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=EA5ImfAgf5Y&list=PLYLLOG7SNT2T2ATkPIlOk_jDdzwzl4k2I&index=14\"\n" +
            "}, {\n" +
            " \"device\": \"Capture Pi\",\n" +
            " \"title\": \"First Use Tutorial\",\n" +
            " \"time\": \"02:01\",\n" +
            " \"thum_url\": \"https://i.ytimg.com/vi/4WkV12a8nVY/hqdefault.jpg?sqp=-oaymwEjCNACELwBSFryq4qpAxUIARUAAAAAGAElAADIQj0AgKJDeAE=&rs=AOn4CLA8BllCh8DeogOoUZSqSyxpX23dRA\",\n" +
            " \"video_url\": \"https://www.youtube.com/watch?v=4WkV12a8nVY\"\n" +
            "}, {\n" +
            "    \"device\": \"Capture 5\",\n" +
            "    \"title\": \"First Use\",\n" +
            "    \"time\": \"10:43\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/capture_5_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.youtube.com/watch?v=GShJXPIs5Ik&list=PLYLLOG7SNT2QL6MFQ23idJzDIKuyhcYTM&index=4\"\n" +
            "}, {\n" +
            "    \"device\": \"CM8\",\n" +
            "    \"title\": \"First Use\",\n" +
            "    \"time\": \"01:39\",\n" +
            "    \"thum_url\": \"https://www.vendor.example/image/cm8_zh.jpg\",\n" +
            "    \"video_url\": \"https://www.youtube.com/shorts/bAsE7FbLk-s\"\n" +
            "}]";

    /**
     * Null until loadTutorials creates it. After an error partway through the array it holds only
     * the entries read before the error, and the null check in loadTutorials then prevents any
     * retry. Keys are the exact device strings from the JSON, so spacing and case must match the
     * literals used by the handlers.
     */
    public HashMap<String, List<TutorialVideo>> tutorialGroups;

    @Override
    public int getLayoutId() {
        // Returned unconditionally, so both channels share this layout. The only language
        // differences are the catalog choice and the hidden row.
        return R.layout.fragment_tutorial_en;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The English path is taken only when the channel name equals "google" exactly. Any other
        // value, including null, selects the Chinese catalog; calling equals on the literal cannot
        // throw on null.
        boolean isEnglish = "google".equals(DeviceUtils.getChannelName(getContext()));
        // Listeners can be bound before the data loads because the handlers read tutorialGroups
        // only when tapped, not when bound.
        bindClickListeners(view, isEnglish);
        // The same flag is passed here, so the catalog language matches the row visibility chosen
        // in bindClickListeners.
        loadTutorials(isEnglish);
    }

    /**
     * Builds tutorialGroups from one of the two JSON strings. Once the map exists, later calls
     * return at once even with a different flag, so the language is fixed by the first call that
     * gets as far as creating the map.
     */
    public final void loadTutorials(boolean isEnglish) {
        if (tutorialGroups != null) return;
        // If the fragment is not attached, nothing is parsed and the map stays null, so a later
        // call can still build it.
        if (!isAdded()) return;
        JSONArray jsonArray;
        // Any exception from parsing, a missing key or a non-object element is caught by the empty
        // handler below. It ends the loop without any report.
        try {
            if (isEnglish) {
                jsonArray = new JSONArray(tutorialJsonEn);
            } else {
                jsonArray = new JSONArray(tutorialJsonZh);
            }
            // The map is created only after the whole string has parsed. A malformed string
            // therefore leaves tutorialGroups null, while an error in a later element leaves it
            // non-null but partial.
            tutorialGroups = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // The cast throws ClassCastException if an element is not an object, and the catch
                // below handles that like a JSON error.
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                // getString throws if a key is absent, so every element needs all five keys. The
                // argument order must match the TutorialVideo constructor.
                TutorialVideo tutorialVideo = new TutorialVideo(
                        jsonObject.getString("title"),      // title
                        jsonObject.getString("time"),       // time
                        jsonObject.getString("video_url"),  // video url
                        jsonObject.getString("thum_url")    // thumbnail image url
                );
                // The device string is read after the video is built. An element that is missing
                // only its device key therefore builds a video that is never stored before the
                // loop ends.
                String device = jsonObject.getString("device");
                // Groups by exact device string: the first entry for a key creates its list and
                // later entries append to it, so each list keeps array order. In the English
                // catalog the first 15 entries share one key and build one list of 15; the last
                // three each start their own list.
                if (tutorialGroups.containsKey(device)) {
                    tutorialGroups.get(device).add(tutorialVideo);
                } else {
                    // A new list is made for a device seen for the first time. ArrayList is
                    // Serializable, and the handlers rely on that when they cast the list for the
                    // intent.
                    List<TutorialVideo> videos = new ArrayList<>();
                    videos.add(tutorialVideo);
                    tutorialGroups.put(device, videos);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Attaches one handler per device row and, for English, hides the row whose key has no English
     * entries. Each row id must exist in the layout from getLayoutId, or findViewById returns null
     * and setOnClickListener throws.
     */
    public final void bindClickListeners(View view, boolean isEnglish) {
        view.findViewById(R.id.ll_capture_2s).setOnClickListener(this::openCapture2sList);
        view.findViewById(R.id.ll_capture_pi).setOnClickListener(this::openCapturePiList);
        view.findViewById(R.id.ll_capture_5).setOnClickListener(this::openCapture5List);
        // s6 not used in english.
        view.findViewById(R.id.ll_capture_s6).setOnClickListener(this::openS6List);
        view.findViewById(R.id.ll_capture_cm8).setOnClickListener(this::openCm8List);
        // The listener on the hidden row stays attached, but a GONE view receives no taps, so
        // openS6List is not reached on the English channel.
        if (isEnglish) {
            view.findViewById(R.id.ll_capture_s6).setVisibility(View.GONE);
        }
    }

    /**
     * Opens TutorialActivity for one device: "title" is the heading and "list" carries that
     * device's videos. tutorialGroups is dereferenced directly, so it must be non-null when a row
     * is tapped. A key missing from the map puts a null list extra. The other four handlers differ
     * only in the key.
     */
    private void openCapture2sList(View v) {
        // requireContext throws IllegalStateException if the fragment is no longer attached.
        Intent intent = new Intent(
                requireContext(), TutorialActivity.class);
        // The title extra and the map key are the same literal. Changing one without the other, or
        // without the JSON device field, breaks the lookup or the heading.
        intent.putExtra("title", "Capture 2s");
        // The cast selects the Serializable overload of putExtra. The value is the ArrayList built
        // in loadTutorials, and its TutorialVideo elements must also be serializable for the extra
        // to be written.
        intent.putExtra("list", (Serializable) tutorialGroups.get("Capture 2s"));
        // Started through the context, not the fragment, so this fragment gets no result callback.
        requireContext().startActivity(intent);
    }

    /**
     * This key has four entries in the Chinese catalog and one in the English catalog, so the
     * opened list's length depends on the channel.
     */
    private void openCapturePiList(View v) {
        Intent intent = new Intent(
                requireContext(), TutorialActivity.class);
        intent.putExtra("title", "Capture Pi");
        // Uses the same lookup rule as openCapture2sList: a null map throws here and an absent key
        // sends a null list.
        intent.putExtra("list", (Serializable) tutorialGroups.get("Capture Pi"));
        requireContext().startActivity(intent);
    }

    /**
     * This key has eight entries in Chinese and one in English. The English entry reuses a
     * thumbnail path from the Chinese catalog.
     */
    private void openCapture5List(View v) {
        Intent intent = new Intent(
                requireContext(), TutorialActivity.class);
        intent.putExtra("title", "Capture 5");
        // The key must match the JSON device field character for character, including the space.
        intent.putExtra("list", (Serializable) tutorialGroups.get("Capture 5"));
        requireContext().startActivity(intent);
    }

    /**
     * Reachable only on the Chinese channel, whose catalog holds nine entries for this key. In
     * English the row is hidden and the map has no such key.
     */
    private void openS6List(View v) {
        Intent intent = new Intent(
                requireContext(), TutorialActivity.class);
        intent.putExtra("title", "S6");
        // If this handler ever ran with the English catalog loaded, get would return null and the
        // activity would receive a null list.
        intent.putExtra("list", (Serializable) tutorialGroups.get("S6"));
        requireContext().startActivity(intent);
    }

    /**
     * This key has five entries in Chinese and one in English, so the activity opens lists of
     * different lengths per channel.
     */
    private void openCm8List(View v) {
        Intent intent = new Intent(
                requireContext(), TutorialActivity.class);
        intent.putExtra("title", "CM8");
        // As in every handler, the list is looked up at tap time, so it reflects the map as
        // loadTutorials left it, including any partial result after a failed parse.
        intent.putExtra("list", (Serializable) tutorialGroups.get("CM8"));
        requireContext().startActivity(intent);
    }
}
