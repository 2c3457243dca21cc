package app.command;

/**
 * Order fixes each constant's ordinal(), so reordering changes any value derived from it.
 */
public enum CameraAction {
    // 短按
    SHORT_CLICK,
    // 长按
    LONG_CLICK,
    // 切换摄像头
    SWITCH_CAMERA,
    // 缩放
    ZOOM,
    // 全景
    PANAORAMA,
    // 读取属性
    READ_CONFIG,
    // 保存属性
    WRITE_CONFIG,
    // 动态捕捉
    MOTION_CAPTURE,
    // 返回信息数据
    INFORMATION_DISPLAY,
    // 退出
    CAPTURE_EXIT,
    // 动态延时
    MOTION_LAPSE,
    // 激活设备状态
    ACTIVE_DEVICES,
    // 提示信息
    MESSAGE_TIP,
    // 切换捕捉模板
    TEMPLATE_ACTIONED,
    // 控制数据
    CONTROL_DATA;
}
