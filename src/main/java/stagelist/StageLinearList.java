/*
 * A linear layout base that shows a list view of stage items and tracks which items are selected.
 * After inflation, it calls the subclass's initViews(), creates the adapter, finds the list view,
 * and wires in the adapter and item click listener before calling refreshItems(). setGroupIndex()
 * reloads items through loadItems() when the group changes and then refreshes. selectItems() marks
 * matching items and notifies the adapter on the main thread. The integer value Integer.MAX_VALUE
 * is used as a "none" marker for group, child and subgroup ids.
 */
package stagelist;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.publics.CAPUI.CAPLinearLayout;
import cap.publics.CAPUI.CAPListView;

import app.res.ResourceIds;

import r1.StageAdapter;
import listitem.StageListItem;

import java.util.List;

public abstract class StageLinearList extends CAPLinearLayout implements CAPStageViewCompat.StageView {

        /**
         * 内部 CAPListView 对象
         */
        public CAPListView listView = null;

        /**
         * 列表项被用户选择时的回调函数
         */
        public AdapterView.OnItemClickListener itemClickListener = null;

        /**
         * 列表适配器
         */
        public StageAdapter adapter = null;

        /**
         * 组ID
         */
        public int groupIndex = Integer.MAX_VALUE;

        /**
         * 列表项条目
         */
        public List<StageListItem> items = null;

        /**
         * Keeps the constructor's context; the adapter is built from getContext() instead.
         */
        public Context context;

        public StageLinearList(Context context, AttributeSet attrs) {
                super(context, attrs);
                this.context = context;
        }

        @Override
        public void onFinishInflate() {

                super.onFinishInflate();

                // In the layout editor, no list setup or subclass hooks run.
                if (isInEditMode()) {
                        return;
                }

                // Runs before the adapter and listView are assigned here, so the subclass hook
                // cannot use them yet.
                initViews();

                // 创建对象及初始化
                adapter = new StageAdapter(this.getContext());
                listView = findViewById(ResourceIds.linearListView);

                // 设置并关联adapter对象
                listView.setAdapter(adapter);
                // The listener is read once at this point, so it must be assigned before inflation
                // finishes; a later assignment does not reach the list view.
                listView.setOnItemClickListener(itemClickListener);
                refreshItems();
        }

        /**
         * 根据index生成item
         *
         * @param index
         * @param groupId
         * @param titles
         * @param values
         * @param forms
         * @param subGroupIds
         * @return
         */
        public StageListItem buildItem(int index, int groupId,
                                          String[] titles, int[] values, int[] forms, int[] subGroupIds) {
                StageListItem item = new StageListItem();

                item.groupId = groupId;
                // titles is required and index must be in range for every non-null array. Null
                // values or forms leave those fields at their defaults, and null subGroupIds marks
                // the item with Integer.MAX_VALUE as having no subgroup.
                item.title = titles[index];

                if (values != null) {
                        item.value = values[index];
                }

                if (forms != null) {
                        item.form = forms[index];
                }

                if (subGroupIds != null) {
                        item.subGroupId = subGroupIds[index];
                } else {
                        item.subGroupId = Integer.MAX_VALUE;
                }
                item.selected = false;
                item.tag = null;

                return item;
        }

        /**
         * 刷新数据
         *
         * @param newGroupIndex
         */
        public void setGroupIndex(int newGroupIndex) {
                // Items are reloaded only when the group actually changes, which also clears the
                // last selection to the MAX_VALUE marker. A refresh and an adapter notification
                // happen on every call.
                if (groupIndex != newGroupIndex) {
                        lastGroup = Integer.MAX_VALUE;
                        lastChild = Integer.MAX_VALUE;
                        groupIndex = newGroupIndex;
                        items = loadItems();
                        adapter.setItems(items);
                }
                refreshItems();
                adapter.notifyDataSetChanged();
        }

        // 上次选择的项
        public int lastGroup = Integer.MAX_VALUE;
        public int lastChild = Integer.MAX_VALUE;

        /**
         * MAX_VALUE means "not given". With last 3/5: (3,5) gives false, (3,6) gives true, (4,MAX)
         * gives true, (3,MAX) gives false, and any MAX itemId gives false. The last values are
         * only read here, never updated.
         */
        public boolean isSelectionChanged(int itemId, int childId) {
                if ((itemId != Integer.MAX_VALUE && childId != Integer.MAX_VALUE)
                        && (lastGroup != itemId || lastChild != childId)) {

                        return true;
                }
                if ((itemId != Integer.MAX_VALUE && childId == Integer.MAX_VALUE)
                        && lastGroup != itemId) {
                        return true;
                }
                return false;

        }

        /**
         * 选择某个项目
         *
         * @param itemId       类型Id
         * @param childId      子项Id
         */
        public void selectItems(int itemId, int childId) {

                // items must already be loaded, or this throws. Matching uses form, not groupId;
                // with no child given, every item whose form equals itemId is selected and all
                // others are cleared.
                int items_count = items.size();
                for (int i = 0; i < items_count; i++) {
                        StageListItem item = items.get(i);
                        if (childId == Integer.MAX_VALUE) {
                                item.selected = (item.form == itemId);
                        } else {
                                item.selected = ((item.form  == itemId) && (item.subGroupId == childId));
                        }
                }
                // Adapter notifications must run on the main thread, so calls from other threads
                // are posted to this view's queue.
                if (Looper.getMainLooper() != Looper.myLooper()) {
                        post(new Runnable() {
                                @Override
                                public void run() {
                                        adapter.notifyDataSetChanged();
                                }
                        });
                } else {
                        adapter.notifyDataSetChanged();
                }

        }

        //<-------------------------------------- 接口实现 ----------------------------------->

        @Override
        public void onStageShow() {

        }

        @Override
        public void onStageHide() {

        }

        @Override
        public void onStageResume() {

        }

        @Override
        public void onStagePause() {

        }

        @Override
        public View getView() {
                // The layout itself serves as the stage's view.
                return this;
        }

        //<-------------------------------------- 子类通过 重写 实现 的接口 ----------------------------------->

        /**
         * 刷新列表项
         */
        public abstract void refreshItems();

        /**
         * 加载ListViewItem数据
         *
         * @return
         */
        public abstract List<StageListItem> loadItems();

        /**
         * 初始化数据
         */
        public abstract void initViews();
}
