package app.settings;

import org.greenrobot.eventbus.EventBus;

import app.command.CameraAction;
import app.command.CommandMessage;
import ble.gatt.CameraCommander;

/**
 * Frames to and from the gimbal (and the remote's key frames, which share the layout):
 * {@code AA AA cmd len data[len + 1] cs}. The command sits at [2], the data runs from [4] to [4 + len]
 * (len is the number of data bytes less one, as the screens read it; a frame with no data carries
 * one 0), and cs is the sum of all bytes before it, unsigned, keeping the low 8 bits (the same rule
 * as the OTA frames).
 * The senders build a frame and hand it to the gimbal link's write queue; {@link #parse} turns a
 * notification into the event the screens subscribe to.
 *
 * <p>Command codes the tree shows are used as they are: the remote keys 0x92-0x94 and 0xB0-0xB9
 * (CONTROL_DATA), zoom 0xA0, pano 0xA3/0xA6, template 0x98, 0x9C, the firmware-part frames
 * 0xA8-0xAD and the CommandType codes. The other codes are this build's own numbering, shared
 * with the parser below and the stand-in gimbal.
 */
public class PacketBuilder {
    public static final byte HEAD = (byte) 0xAA;
    public static final byte CMD_PARAM = (byte) 0x81;
    public static final byte CMD_GAIN = (byte) 0x82;
    public static final byte CMD_FOLLOW = (byte) 0x83;
    public static final byte CMD_CHANNEL = (byte) 0x84;
    public static final byte CMD_OPTION_D = (byte) 0x85;
    public static final byte CMD_OPTION_E = (byte) 0x86;
    public static final byte CMD_TOGGLE = (byte) 0x87;
    public static final byte CMD_MENU = (byte) 0x88;
    public static final byte CMD_ADJUST = (byte) 0x89;
    public static final byte CMD_INFO = (byte) 0x90;
    public static final byte CMD_STATE = (byte) 0x91;
    public static final byte CMD_TIP = (byte) 0x95;
    public static final byte CMD_ACTIVE = (byte) 0x96;
    public static final byte CMD_TAKE_CONTROL = (byte) 0x97;
    public static final byte CMD_TEMPLATE = (byte) 0x98;
    public static final byte CMD_APP_STATE = (byte) 0x99;
    public static final byte CMD_CAPTURE = (byte) 0x9A;
    public static final byte CMD_RECORD = (byte) 0x9B;
    public static final byte CMD_JOYSTICK = (byte) 0x9D;
    public static final byte CMD_MOVE = (byte) 0x9E;
    public static final byte CMD_ZOOM = (byte) 0xA0;
    public static final byte CMD_PANO = (byte) 0xA3;
    /**
     * Panel frames: 0xC0 + letter for the empty frames B-G, 0xD0 + type for the typed frames.
     */
    public static final int CMD_PANEL_EMPTY = 0xC0;
    public static final int CMD_PANEL_TYPE = 0xD0;

    /**
     * Divides the joystick offsets: 6 in hitchcock mode, 3 otherwise.
     */
    public static int zoomDivisor = 3;
    /**
     * Set while another device holds the gimbal: its key events are then dropped.
     */
    public static boolean ignoreEvents = false;
    /**
     * The menu-option frame; its [4] keeps the option last sent (low two bits).
     */
    public static byte[] frameTemplateB = buildFrame(CMD_MENU, (byte) 0);

    public static byte checksum(byte[] frame, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += frame[i] & 0xff;
        }
        return (byte) sum;
    }

    public static byte[] buildFrame(byte cmd, byte... data) {
        byte[] frame = new byte[Math.max(data.length, 1) + 5];
        frame[0] = HEAD;
        frame[1] = HEAD;
        frame[2] = cmd;
        frame[3] = (byte) (frame.length - 6);
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    public static void sendRaw(byte[] frame) {
        CameraCommander.getInstance().enqueue(frame);
    }

    public static void send(byte cmd, byte... data) {
        sendRaw(buildFrame(cmd, data));
    }

    public static void sendStatusFrame(byte cmd, byte code) {
        send(cmd, code);
    }

    /**
     * Code 0 ends a firmware-part sequence.
     */
    public static void sendUpdateDone(byte cmd) {
        sendStatusFrame(cmd, (byte) 0);
    }

    public static void sendSequenceA(byte cmd) {
        sendUpdateDone(cmd);
    }

    public static void sendAck(byte cmd) {
        sendUpdateDone(cmd);
    }

    public static void sendStateQuery() {
        send(CMD_STATE);
    }

    public static void sendParamWithFlag(byte offset, boolean inverted) {
        send(CMD_PARAM, offset, (byte) (inverted ? 1 : 0));
    }

    public static void sendTwoByteOption(byte gain) {
        send(CMD_GAIN, gain, (byte) 0);
    }

    public static void sendFollowMode(byte mode) {
        send(CMD_FOLLOW, mode);
    }

    public static void setExposure(byte value) {
        sendFollowMode(value);
    }

    public static void sendSubOptionC(byte channel) {
        send(CMD_CHANNEL, channel);
    }

    public static void setChannel(byte channel) {
        sendSubOptionC(channel);
    }

    public static void sendSubOptionD(byte value) {
        send(CMD_OPTION_D, value);
    }

    public static void sendSubOptionE(byte value) {
        send(CMD_OPTION_E, value);
    }

    /**
     * first picks the toggle (true: follow off / switch A, false: follow 4s / switch B).
     */
    public static void sendDisplayToggle(boolean first, boolean on) {
        send(CMD_TOGGLE, (byte) (first ? 1 : 0), (byte) (on ? 1 : 0));
    }

    public static void sendMenuOption(byte option) {
        frameTemplateB[4] = (byte) ((frameTemplateB[4] & ~3) | (option & 3));
        frameTemplateB[frameTemplateB.length - 1] = checksum(frameTemplateB, frameTemplateB.length - 1);
        sendRaw(frameTemplateB.clone());
    }

    public static void sendFirstCommand() {
        send(CMD_ADJUST, (byte) 1);
    }

    public static void sendSecondCommand() {
        send(CMD_ADJUST, (byte) 2);
    }

    public static void sendThirdCommand() {
        send(CMD_ADJUST, (byte) 3);
    }

    public static void sendFourthCommand() {
        send(CMD_ADJUST, (byte) 4);
    }

    public static void sendFifthCommand() {
        send(CMD_ADJUST, (byte) 5);
    }

    public static void sendSixthCommand() {
        send(CMD_ADJUST, (byte) 6);
    }

    public static void sendSeventhCommand() {
        send(CMD_ADJUST, (byte) 7);
    }

    public static void sendFrameType3() {
        send((byte) (CMD_PANEL_TYPE + 3));
    }

    public static void sendFrameType4() {
        send((byte) (CMD_PANEL_TYPE + 4));
    }

    public static void sendFrameType5() {
        send((byte) (CMD_PANEL_TYPE + 5), (byte) 0);
    }

    public static void sendFrameType5B() {
        send((byte) (CMD_PANEL_TYPE + 5), (byte) 1);
    }

    public static void sendFrameType5C() {
        send((byte) (CMD_PANEL_TYPE + 5), (byte) 2);
    }

    public static void sendFrameType6A() {
        send((byte) (CMD_PANEL_TYPE + 6), (byte) 0);
    }

    public static void sendFrameType6B() {
        send((byte) (CMD_PANEL_TYPE + 6), (byte) 1);
    }

    public static void sendFrameType6C() {
        send((byte) (CMD_PANEL_TYPE + 6), (byte) 2);
    }

    public static void sendFrameType6D() {
        send((byte) (CMD_PANEL_TYPE + 6), (byte) 3);
    }

    public static void sendEmptyFrameB() {
        send((byte) (CMD_PANEL_EMPTY + 2));
    }

    public static void sendEmptyFrameC() {
        send((byte) (CMD_PANEL_EMPTY + 3));
    }

    public static void sendEmptyFrameD() {
        send((byte) (CMD_PANEL_EMPTY + 4));
    }

    public static void sendEmptyFrameE() {
        send((byte) (CMD_PANEL_EMPTY + 5));
    }

    public static void sendEmptyFrameF() {
        send((byte) (CMD_PANEL_EMPTY + 6));
    }

    public static void sendEmptyFrameG() {
        send((byte) (CMD_PANEL_EMPTY + 7));
    }

    /**
     * x and y go out as signed 16-bit values (high byte first) after division by zoomDivisor,
     * then the mode (1 follow, 4 target lost) and the two flags as bits 0 and 1.
     */
    public static void sendJoystick(int x, int y, int mode, boolean mirrored, boolean fromScreen) {
        int dx = x / zoomDivisor;
        int dy = y / zoomDivisor;
        send(CMD_JOYSTICK, (byte) (dx >> 8), (byte) dx, (byte) (dy >> 8), (byte) dy, (byte) mode,
                (byte) ((mirrored ? 1 : 0) | (fromScreen ? 2 : 0)));
    }

    public static void sendFocusPoint(int x, int y, int mode, boolean mirrored, boolean fromScreen) {
        sendJoystick(x, y, mode, mirrored, fromScreen);
    }

    public static void sendRecordState(boolean first, boolean second) {
        send(CMD_RECORD, (byte) (first ? 1 : 0), (byte) (second ? 1 : 0));
    }

    public static void sendAppState(byte state) {
        send(CMD_APP_STATE, state);
    }

    public static void sendCaptureTrigger() {
        send(CMD_CAPTURE);
    }

    public static void sendTakeControl(byte value) {
        send(CMD_TAKE_CONTROL, value);
    }

    public static void sendOpcode98(byte value) {
        send(CMD_TEMPLATE, value);
    }

    public static void sendOpcode9C(byte value) {
        send((byte) 0x9C, value);
    }

    public static void sendOpcodeA3(byte value) {
        send(CMD_PANO, value);
    }

    public static void sendOpcodeA6() {
        send((byte) 0xA6);
    }

    /**
     * The value goes out as a 16-bit number, high byte first.
     */
    public static void sendAxisValue(CommandType type, int value) {
        send(type.code, (byte) (value >> 8), (byte) value);
    }

    /**
     * A move: the axis, then the three parts in order (angles, pause, speed).
     */
    public static byte[] buildConcatenatedFrame(byte axis, byte[] first, byte[] second, byte[] third) {
        byte[] data = new byte[1 + first.length + second.length + third.length];
        data[0] = axis;
        System.arraycopy(first, 0, data, 1, first.length);
        System.arraycopy(second, 0, data, 1 + first.length, second.length);
        System.arraycopy(third, 0, data, 1 + first.length + second.length, third.length);
        return buildFrame(CMD_MOVE, data);
    }

    public static void sendConcatenatedFrame(byte axis, byte[] first, byte[] second, byte[] third) {
        sendRaw(buildConcatenatedFrame(axis, first, second, third));
    }

    /**
     * A notification from the gimbal or the remote. Frames without the header, cut short or with
     * a wrong checksum are dropped. The state report fills DeviceState and posts it; the other
     * known commands become a CommandMessage carrying the whole frame; anything else is posted as
     * a Payload.
     */
    public static void parse(byte[] frame) {
        if (frame == null || frame.length < 5 || frame[0] != HEAD || frame[1] != HEAD) {
            return;
        }
        int count = (frame[3] & 0xff) + 5;
        if (frame.length <= count || frame[count] != checksum(frame, count)) {
            return;
        }
        byte cmd = frame[2];
        CameraAction action = null;
        if (cmd == CMD_STATE) {
            readState(frame);
            EventBus.getDefault().post(DeviceState.instance);
            return;
        } else if (cmd == CMD_INFO) {
            action = CameraAction.INFORMATION_DISPLAY;
        } else if (cmd == CMD_ACTIVE) {
            action = CameraAction.ACTIVE_DEVICES;
        } else if (cmd == CMD_TIP) {
            action = CameraAction.MESSAGE_TIP;
        } else if (ignoreEvents) {
            return;
        } else if (cmd == CMD_ZOOM) {
            action = CameraAction.ZOOM;
        } else if (cmd == CMD_PANO) {
            action = CameraAction.PANAORAMA;
        } else if (cmd == CMD_TEMPLATE) {
            action = CameraAction.TEMPLATE_ACTIONED;
        } else if (cmd == CommandType.START_EXE.code) {
            action = CameraAction.MOTION_LAPSE;
        } else if ((cmd >= (byte) 0x92 && cmd <= (byte) 0x94) || (cmd >= (byte) 0xB0 && cmd <= (byte) 0xB9)) {
            action = CameraAction.CONTROL_DATA;
        }
        if (action != null) {
            EventBus.getDefault().post(new CommandMessage(action, frame));
        } else {
            Payload payload = new Payload();
            payload.data = frame;
            EventBus.getDefault().post(payload);
        }
    }

    /**
     * State report data: kind, levels 1-4, the two part ids, flags (bit 0 ready, 1 follow off,
     * 2 follow 4s, 3 inverted), follow mode, channel, go mode, fpv mode, zoom speed, zoom mode,
     * offset, gain, smoothing, then an optional status text.
     */
    public static void readState(byte[] frame) {
        DeviceState s = DeviceState.instance;
        int len = (frame[3] & 0xff) + 1;
        if (len < 17) {
            return;
        }
        s.deviceKind = frame[4];
        s.part1Level = frame[5];
        s.part2Level = frame[6];
        s.part3Level = frame[7];
        s.part4Level = frame[8];
        s.part1Id = frame[9];
        s.part4Id = frame[10];
        s.ready = (frame[11] & 1) != 0;
        s.status.followOff = (frame[11] & 2) != 0;
        s.status.follow4s = (frame[11] & 4) != 0;
        s.params.inverted = (frame[11] & 8) != 0;
        s.followMode = frame[12];
        s.channel = frame[13];
        s.goMode = frame[14];
        s.fpvMode = frame[15];
        s.params.zoomSpeed = frame[16];
        s.params.zoomMode = frame[17];
        s.params.offset = frame[18];
        s.params.gain = frame[19];
        s.status.pitchSmoothing = frame[20];
        s.statusText = len > 17 ? new String(frame, 21, len - 17) : null;
    }
}
