/*
 * loadItems builds one row per value for the group, takes its titles from the matching string
 * array, and marks the row whose value equals the stored choice. A click stores the choice where
 * loadItems reads it, so reopening the list shows it marked. The click then works out the row's
 * icon, marks the picked row and posts the event.
 */
package cap.phone.set.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import action.PhotoActions;
import attrs.AttributeArrays;
import camera.CameraSettings;
import event.ItemUpdateEvent;
import listitem.StageListItem;
import res.ArrayIds;
import stagelist.StageLinearList;
import state.CameraStateStore;

/**
 * Second-level camera list. The group is the row of CAPLPCameraSetListView that opened it: 3 is
 * the photo action, 4 the capture type and 5 the transition. A pick is stored and the row's new
 * icon is posted as an ItemUpdateEvent. Other groups build no rows.
 */
public class CAPLPSecondCameraStageView extends StageLinearList {

    public CAPLPSecondCameraStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initViews() {
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StageListItem item = items.get(position);
                int icon;
                // Group 4 stores the capture type value but takes its icon by row position, so
                // cycleAttrs needs an entry for every capture type row.
                switch (groupIndex) {
                    case 3:
                        CameraStateStore.getInstance().getState().config.photoAction = item.value;
                        TypedArray actions = getResources().obtainTypedArray(ArrayIds.actionIcons);
                        // Icons are resolved for the one picked action value only, hence the
                        // single-element array and [0].
                        icon = PhotoActions.resolveIcons(getResources(), actions, new int[]{item.value})[0];
                        break;
                    case 4:
                        CameraSettings.getInstance().setCaptureMode(item.value);
                        icon = AttributeArrays.cycleAttrs[position];
                        break;
                    case 5:
                        // Stores the position; in this group the values run from 0 to n-1, so it
                        // equals item.value.
                        CameraSettings.getInstance().setTransitionIndex(position);
                        icon = AttributeArrays.transitionAttrs[position];
                        break;
                    default:
                        return;
                }
                selectItems(item.form, Integer.MAX_VALUE);
                EventBus.getDefault().post(new ItemUpdateEvent(groupIndex, icon));
            }
        };
    }

    @Override
    public List<StageListItem> loadItems() {
        List<StageListItem> list = new ArrayList<>();
        int[] values;
        int selected;
        switch (groupIndex) {
            case 3:
                values = PhotoActions.getInstance().getActionValues(null);
                selected = CameraStateStore.getInstance().getState().config.getPhotoAction();
                break;
            case 4:
                values = getResources().getIntArray(ArrayIds.captureTypes);
                selected = CameraSettings.getInstance().getCaptureMode();
                break;
            case 5:
                // Values are the row indices: with three transition icons they are {0, 1, 2}, and
                // a stored index of 1 marks the second row.
                values = new int[AttributeArrays.transitionAttrs.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = i;
                }
                selected = CameraSettings.getInstance().getTransitionIndex();
                break;
            default:
                return list;
        }
        // Only groups 3 to 5 reach this point, so the last choice serves group 5.
        String[] titles = getResources().getStringArray(groupIndex == 3 ? ArrayIds.photoActionEntries
                : groupIndex == 4 ? ArrayIds.captureTypeEntries : ArrayIds.transitionEntries);
        for (int i = 0; i < values.length; i++) {
            // The form is the row index, so selectItems marks exactly the row picked.
            StageListItem item = buildItem(i, groupIndex, titles, values, null, null);
            item.form = i;
            // A stored value found in no row marks no row; a repeated value would mark each row
            // that holds it.
            item.selected = item.value == selected;
            list.add(item);
        }
        return list;
    }

    @Override
    public void refreshItems() {
    }
}
