/*
 * Shows the second-level gimbal list whose content depends on groupIndex, which
 * CAPLPGimbalSetListView sets through setGroupIndex from the tapped row. loadItems fills the rows
 * from a string array for group 0, 1, 4 or 6 and marks the current choice from DeviceState or
 * CameraSettings. Other groups get an empty list. Taps in groups 0 and 1 send a packet, group 4
 * stores the choice and reselects locally, and group 6 sends one of seven commands when connected.
 * While attached, the view listens for DeviceState on the event bus and redraws the selection for
 * groups 0 and 1.
 */
package cap.phone.set.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import camera.CameraSettings;
import app.conn.ConnectManager;
import app.settings.DeviceState;
import app.settings.PacketBuilder;
import listitem.StageListItem;
import res.ArrayIds;
import app.res.Attr;
import app.res.ColorResources;
import app.res.ResourceIds;
import stagelist.StageLinearList;
import message.MessageUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

public class CAPLPSecondGimbalStageView  extends StageLinearList {

    public CAPLPSecondGimbalStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener reads groupIndex at tap time, not when it is created, so it follows any later
     * group change. Taps in groups other than 0, 1, 4 and 6 are ignored.
     */
    @Override
    public void initViews() {

        DeviceState.getInstance();

        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //根据状态设置正确的操作
                int mode = CAPLPSecondGimbalStageView.this.groupIndex;

                // Groups 0 and 1 only send a packet, and their selection updates later from the
                // DeviceState event. In group 1, position 1 sends channel 2, not 1. This matches
                // how onMessageEvent maps channel 2 back to row 1.
                switch (mode){
                    case 0:
                        // Positions beyond 2 send nothing.
                        if (position == 0) {
                            PacketBuilder.setExposure((byte) 0);
                        } else if (position == 1) {
                            PacketBuilder.setExposure((byte) 1);
                        } else if (position == 2) {
                            PacketBuilder.setExposure((byte) 2);
                        }
                        break;
                    case 1:
                        if (position == 0) {
                            PacketBuilder.setChannel((byte) 0);
                        } else if (position == 1) {
                            PacketBuilder.setChannel((byte) 2);
                        }
                        break;
                    // Group 4 has no device round trip. The choice is saved to CameraSettings,
                    // only the tapped row is marked selected, and the adapter redraws at once.
                    // loadItems reads the same setting back to restore the mark.
                    case 4:
                        CameraSettings.getInstance().setSelectedOption(position);
                        for(int i = 0; i < items.size(); i++) {
                            StageListItem item = items.get(i);
                            if (position == i) {
                                item.selected = true;
                            } else {
                                item.selected = false;
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 6:
                        // Without a connection, a message is shown and no command is sent. return
                        // leaves the listener before the inner switch.
                        if (!ConnectManager.getInstance().isConnected()) {
                            MessageUtils.showMessage(Attr.notConnected);
                            return;
                        }

                        // Positions 0 to 6 map one-to-one to the seven send methods, and any
                        // further row sends nothing.
                        switch (position) {
                            case 0:
                                PacketBuilder.sendFirstCommand();
                                break;
                            case 1:
                                PacketBuilder.sendSecondCommand();
                                break;
                            case 2:
                                PacketBuilder.sendThirdCommand();
                                break;
                            case 3:
                                PacketBuilder.sendFourthCommand();
                                break;
                            case 4:
                                PacketBuilder.sendFifthCommand();
                                break;
                            case 5:
                                PacketBuilder.sendSixthCommand();
                                break;
                            case 6:
                                PacketBuilder.sendSeventhCommand();
                                break;
                            default:
                                break;
                        }
                        break;
                }


            }
        };
    }

    /**
     * Registration is paired with unregistration on detach, so DeviceState events only reach a
     * view that is in a window.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Group 0 marks the row whose index equals followMode and clears the rest; if followMode is
     * outside the list, no row stays selected. Group 1 maps channel 0 to row 0 and channel 2 to
     * row 1, and leaves the marks unchanged for any other channel, which needs at least two rows.
     * Other groups only redraw.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DeviceState deviceState) {
        int mode = this.groupIndex;
        switch (mode) {
            case 0:
                for(int i = 0; i < items.size(); i++) {
                    StageListItem item = items.get(i);
                    if (deviceState.followMode == i) {
                        item.selected = true;
                    } else {
                        item.selected = false;
                    }
                }
                break;
            case 1:
                if (deviceState.channel == 0) {
                    items.get(0).selected = true;
                    items.get(1).selected =  false;
                } else if (deviceState.channel == 2) {
                    items.get(0).selected = false;
                    items.get(1).selected =  true;
                }
                break;
            default:
                break;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * strings stays null for any group other than 0, 1, 4 or 6. The second switch has no branch
     * for those groups, so strings is never read and an empty list is returned.
     */
    @Override
    public List<StageListItem> loadItems() {

        List<StageListItem> list = new ArrayList<>();
        String[] strings = null;

        int mode = this.groupIndex;
        switch (mode) {
            case 0:
                strings = getResources().getStringArray(ArrayIds.exposureEntries);
                break;
            case 1:
                strings = getResources().getStringArray(ArrayIds.channelEntries);
                break;
            case 4:
                strings = getResources().getStringArray(ArrayIds.optionEntries);
                break;
            case 6:
                strings = getResources().getStringArray(ArrayIds.commandEntries);
                break;
            default:
                break;
        }

        int index;
        StageListItem item;

        DeviceState deviceState = DeviceState.getInstance();
        // The tip view is looked up in this layout and its colour is reset to tipText before each
        // group sets its own text. Group 1 sets no text, so it keeps whatever the tip showed
        // before.
        TextView tip = findViewById(ResourceIds.stageTip);
        tip.setTextColor(getResources().getColor(ColorResources.tipText));

        switch (mode) {
            case 0:
                for(index = 0; index < strings.length; ++index) {
                    item = this.buildItem(index, 0, strings, null, null, null);
                    if (deviceState.followMode == index) {
                        item.selected = true;
                    }

                    list.add(item);
                }

                tip.setText(getContext().getString(Attr.exposureTip));
                break;
            case 1:
                for(index = 0; index < strings.length; ++index) {
                    item = this.buildItem(index, 0, strings, null, null, null);
                    // Channel 2 maps to row 1, matching the click and event handlers. A channel of
                    // any other value leaves every row unselected.
                    if (deviceState.channel == 0 && index == 0) {
                        item.selected = true;
                    } else if (deviceState.channel == 2 && index == 1){
                        item.selected = true;
                    }


                    list.add(item);
                }
                break;
            case 4:
                // The stored option index selects the row: for example, 2 marks the third entry,
                // and an index outside the list marks none.
                int zhendie = CameraSettings.getInstance().getSelectedOption();
                for(index = 0; index < strings.length; ++index) {
                    item = this.buildItem(index, 0, strings, null, null, null);

                    if (zhendie == index) {
                        item.selected = true;
                    }

                    list.add(item);
                }
                tip.setText("");
                break;
            case 6:
                for(index = 0; index < strings.length; ++index) {
                    item = this.buildItem(index, 0, strings, null, null, null);

                    list.add(item);
                }

                // Group 6 replaces the tipText colour set above with a fixed ARGB colour.
                tip.setText(Attr.commandTip);
                tip.setTextColor(Color.parseColor("#aaff0000"));
                break;
            default:
                break;
        }



        return list;
    }

    /**
     * Left empty: the handlers above change items in place and call notifyDataSetChanged
     * themselves.
     */
    @Override
    public void refreshItems() {}
}
