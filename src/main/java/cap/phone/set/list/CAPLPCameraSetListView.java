/*
 * Shows the camera settings as a list of rows inside a CAPStageViewCompat parent, and tapping a
 * row asks that parent to open the row's stage at this list's own width and height. Rows 3, 4 and
 * 5 also show a value icon for the current photo action, capture type and transition. Each icon is
 * found by matching the current setting against a resource array and taking the icon at the same
 * index. While attached, the view listens on the event bus. Its three onMessageEvent handlers
 * rewrite those icons and refresh the adapter. createItem reads itemValues and itemTypes by row
 * index, so it depends on loadItemData having set them.
 */
package cap.phone.set.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import action.PhotoActions;
import attrs.AttributeArrays;
import bus.EventBusHelper;
import camera.CameraSettings;
import cap.device.common.view.set.view.CAPStageViewCompat;
import event.ItemUpdateEvent;
import listitem.SetListItem;
import res.ArrayIds;
import app.res.LayoutIds;
import stagelist.StageListView;
import state.CameraState;
import state.CameraStateStore;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CAPLPCameraSetListView extends StageListView {

    /**
     * Row i of this list uses STAGE_IDS[i] as its stage type and AttributeArrays.frameAttrs[i] as
     * its title, so reordering one array means reordering the other. Rows 1 and 7 open their own
     * stages. Every other row opens secondCameraStage.
     */
    public static final int[] STAGE_IDS = {
            LayoutIds.secondCameraStage,
            LayoutIds.cameraSecondItemStage,
            LayoutIds.secondCameraStage,
            LayoutIds.secondCameraStage,
            LayoutIds.secondCameraStage,
            LayoutIds.secondCameraStage,
            LayoutIds.secondCameraStage,
            LayoutIds.cameraLastItemStage,
    };

    public CAPLPCameraSetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setupViews() {

    }

    /**
     * The width and height set here are read back in the click listener and passed to showStage,
     * so an opened stage gets the size last set on this list.
     */
    public void setSize(int width, int height) {
        this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    /**
     * Titles come from frameAttrs and stage ids from STAGE_IDS. Both are read at the same index in
     * createItem.
     */
    @Override
    public void loadItemData() {
        itemValues = AttributeArrays.frameAttrs;

        itemTypes = STAGE_IDS;
    }

    @Override
    public SetListItem createItem(int i) {

        SetListItem item = new SetListItem();
        // The row title and the title of the stage it opens are the same value, so the opened
        // stage shows the row's own title.
        item.titleId =  itemValues[i];
        item.stageType = itemTypes[i];
        item.stageTitleId = itemValues[i];

        // Only rows 3, 4 and 5 get a value icon. Every other row keeps the valueIcon that
        // SetListItem starts with.
        if (i == 3) {
            TypedArray actions = getResources().obtainTypedArray(ArrayIds.actionIcons);
            // actionImg is resolved from the same action values, so actionImg[k] belongs to
            // photoActions[k]. If the current photo action equals photoActions[2], the row shows
            // actionImg[2]. If no value matches, the icon stays unset.
            int[] actionImg = PhotoActions.resolveIcons(getResources(), actions, PhotoActions.getInstance().getActionValues(null));
            int[] photoActions = PhotoActions.getInstance().getActionValues(null);

            for(int k = 0; k < photoActions.length; k++) {
                if (CameraStateStore.getInstance().getState().config.getPhotoAction() == photoActions[k]) {
                    item.valueIcon = actionImg[k];
                    break;
                }
            }
        } else if (i == 4) {
            // captureTypes and cycleAttrs are paired by index: a capture mode equal to
            // captureType[1] shows cycleAttrs[1]. With no match the icon is left unset.
            int[] captureType = getResources().getIntArray(ArrayIds.captureTypes);
            int[] captureTypeAttr = AttributeArrays.cycleAttrs;
            for(int j = 0; j < captureType.length; j++) {
                if (CameraSettings.getInstance().getCaptureMode() == captureType[j]) {
                    item.valueIcon = captureTypeAttr[j];
                    break;
                }
            }
        } else if (i == 5) {
            // The transition index is used directly as an array index, so a value outside
            // transitionAttrs throws ArrayIndexOutOfBoundsException.
            int transitionIndex = CameraSettings.getInstance().getTransitionIndex();
            item.valueIcon = AttributeArrays.transitionAttrs[transitionIndex];
        }

        // viewType is derived from the stage id: 1 for viewTypeOneStage, 3 for viewTypeThreeStage
        // and 0 for any other id.
        if (item.stageType == LayoutIds.viewTypeOneStage) {
            item.viewType = 1;
        } else if (item.stageType == LayoutIds.viewTypeThreeStage) {
            item.viewType = 3;
        } else {
            item.viewType = 0;
        }


        return item;
    }

    /**
     * Registers after the superclass attach and unregisters on detach, so the handlers below only
     * run while the view is in a window.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusHelper.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregister(this);
    }

    /**
     * The listener acts only when the direct parent is a CAPStageViewCompat. Under any other
     * parent, a tap does nothing.
     */
    @Override
    public void initAdapterItems() {
        this.itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SetListItem item = items.get(position);
                ViewParent parentView = getParent();
                if (parentView instanceof CAPStageViewCompat) {

                    CAPStageViewCompat.Stage secondStage = ((CAPStageViewCompat) parentView).showStage(item.stageType, item.stageTitleId, true,
                            CAPLPCameraSetListView.this.getLayoutParams().width, CAPLPCameraSetListView.this.getLayoutParams().height);

                    // Rows 0, 2, 3, 4, 5 and 6 open secondCameraStage, so the returned stage is
                    // cast to CAPLPSecondCameraStageView and given the row position as its group
                    // index. Rows 1 and 7 open their own stages and get no group.
                    if (position == 0) {
                        CAPLPSecondCameraStageView stageView = (CAPLPSecondCameraStageView)secondStage;
                        stageView.setGroupIndex(0);
                    }

                    if (2 == position) {
                        CAPLPSecondCameraStageView stageView = (CAPLPSecondCameraStageView)secondStage;
                        stageView.setGroupIndex(2);
                    } else if (3 == position) {
                        CAPLPSecondCameraStageView stageView = (CAPLPSecondCameraStageView)secondStage;
                        stageView.setGroupIndex(3);
                    } else if (5 == position) {
                        CAPLPSecondCameraStageView stageView = (CAPLPSecondCameraStageView)secondStage;
                        stageView.setGroupIndex(5);
                    } else if (4 == position) {
                        CAPLPSecondCameraStageView stageView = (CAPLPSecondCameraStageView)secondStage;
                        stageView.setGroupIndex(4);
                    } else if (6 == position) {
                        CAPLPSecondCameraStageView stageView = (CAPLPSecondCameraStageView)secondStage;
                        stageView.setGroupIndex(6);
                    }
                }
            }
        };
    }


    /**
     * Rows 3 and 4 are matched from the event's config, and row 5 from CameraSettings. items must
     * hold at least six rows, because get(3) to get(5) are used directly.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(CameraState event) {

        Log.d("CAPLPShortcutsListView", "onEventMainThread: " + event.toString());
        TypedArray actions = getResources().obtainTypedArray(ArrayIds.actionIcons);
        int[] actionImg = PhotoActions.resolveIcons(getResources(), actions, PhotoActions.getInstance().getActionValues(null));
        int[] photoActions = PhotoActions.getInstance().getActionValues(null);

        for(int k = 0; k < photoActions.length; k++) {
            if (event.config.getPhotoAction() == photoActions[k]) {
                items.get(3).valueIcon = actionImg[k];
                break;
            }
        }


        // Here the capture type comes from the event's config through getCaptureType, while
        // createItem reads getCaptureMode from CameraSettings.
        int[] captureType = getResources().getIntArray(ArrayIds.captureTypes);
        int[] captureTypeAttr = AttributeArrays.cycleAttrs;
        for(int j = 0; j < captureType.length; j++) {
            if (event.config.getCaptureType() == captureType[j]) {
                items.get(4).valueIcon = captureTypeAttr[j];
                break;
            }
        }
        // The transition is not taken from the event, so it is read from CameraSettings again.
        int transitionIndex = CameraSettings.getInstance().getTransitionIndex();
        items.get(5).valueIcon = AttributeArrays.transitionAttrs[transitionIndex];


        // The icons were changed in place on existing items, so the adapter must be told to redraw
        // them.
        adapter.notifyDataSetChanged();
    }


    /**
     * Same icon update as the CameraState handler, driven by the state held in CameraStateStore.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)

    public void onMessageEvent(CameraState.Changed event) {

        // The change event carries no data, so the current state is read from the store
        CameraState state = CameraStateStore.getInstance().getState();
        Log.d("CAPLPShortcutsListView", "onEventMainThread: " + state.toString());
        TypedArray actions = getResources().obtainTypedArray(ArrayIds.actionIcons);
        int[] actionImg = PhotoActions.resolveIcons(getResources(), actions, PhotoActions.getInstance().getActionValues(null));
        int[] photoActions = PhotoActions.getInstance().getActionValues(null);

        for(int k = 0; k < photoActions.length; k++) {
            if (state.config.getPhotoAction() == photoActions[k]) {
                items.get(3).valueIcon = actionImg[k];
                break;
            }
        }


        int[] captureType = getResources().getIntArray(ArrayIds.captureTypes);
        int[] captureTypeAttr = AttributeArrays.cycleAttrs;
        for(int j = 0; j < captureType.length; j++) {
            if (state.config.getCaptureType() == captureType[j]) {
                items.get(4).valueIcon = captureTypeAttr[j];
                break;
            }
        }
        int transitionIndex = CameraSettings.getInstance().getTransitionIndex();
        items.get(5).valueIcon = AttributeArrays.transitionAttrs[transitionIndex];


        adapter.notifyDataSetChanged();
    }


    /**
     * getValue(0) picks the row and getValue(1) is the icon id written into it. For example,
     * values (4, x) set row 4's icon to x. Row indices other than 3, 4 and 5 are ignored, but the
     * adapter is refreshed in every case.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ItemUpdateEvent event) {
        if (event.getValue(0) == 3) {
            items.get(event.getValue(0)).valueIcon = event.getValue(1);
        } else if (event.getValue(0) == 4) {
            items.get(event.getValue(0)).valueIcon = event.getValue(1);
        } else if (event.getValue(0) == 5) {
            items.get(event.getValue(0)).valueIcon = event.getValue(1);
        }
        adapter.notifyDataSetChanged();
    }

}
