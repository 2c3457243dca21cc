/*
 * A stage view base that builds its list items from parallel arrays that the subclass supplies,
 * and shows them through a list adapter. The constructor calls loadItemData() to fill the arrays,
 * buildItems() to turn each index into an item and create the adapter, and then initCallback() and
 * initAdapterItems(). onFinishInflate() binds the list view to that adapter and hands over to
 * setupViews(). refresh() repeats the build steps and rebinds so the list view picks up the new
 * adapter.
 */
package stagelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cap.device.common.view.set.view.CAPStageViewCompat;
import cap.publics.CAPUI.CAPListView;

import app.res.LayoutIds;
import app.res.ResourceIds;

import java.util.ArrayList;

import r1.StageListAdapter;
import listitem.SetListItem;

/**
 * 列表视图 : 内部 CAPListView 由 StageListAdapter 维护, 它利用若干 SetListItem 进行初始化.
 */
public abstract class StageListView extends CAPStageViewCompat implements CAPStageViewCompat.StageView {

    /**
     * 内部 CAPListView 对象
     */
    public CAPListView listView;

    /**
     * 列表适配器
     */
    public StageListAdapter adapter = null;

    /**
     * 消息监听器
     */
    public MessageListener listener = null;

    /**
     * 列表项被用户选择时的回调函数
     */
    public AdapterView.OnItemClickListener itemClickListener = null;

    /**
     * 列表项类型
     */
    public int[] itemTypes;

    /**
     * 列表项 值
     */
    public int[] itemValues;

    /**
     * 列表项 组ID
     */
    public int[] itemGroups;

    /**
     * 列表项条目
     */
    public ArrayList<SetListItem> items;

    public Context context;

    public StageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // This abstract hook runs inside the base constructor, before the subclass's own field
        // initializers and constructor body. It must set itemValues and itemTypes, since the next
        // line reads itemValues.length.
        loadItemData();
        items = new ArrayList<>(itemValues.length);
        buildItems();
        initCallback();
        initAdapterItems();
    }

    /**
     * 绑定具体ListView　并确定好适配器
     */
    public void bindListView() {
        listView = findViewById(ResourceIds.stageListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 生成一条子项
     */
    public SetListItem createItem(int j) {
        SetListItem item = new SetListItem();
        // The stage title copies the title. itemTypes must be at least as long as itemValues, while
        // itemGroups is optional.
        item.titleId = itemValues[j];
        // This index must be valid for itemTypes as well as for itemValues.
        item.stageType = itemTypes[j];
        item.stageTitleId = item.titleId;
        if (itemGroups != null) {
            item.group = itemGroups[j];
        }

        // The two layout constants map to view types 1 and 3; any other stage type uses view type
        // 0.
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
     * 　界面加载完成后调用
     */
    @Override
    public void onFinishInflate() {

        super.onFinishInflate();

        // 设计界面时不执行
        if (isInEditMode()) {
            return;
        }

        // 绑定
        bindListView();

        // Runs after bindListView(), so the subclass hook can use listView.
        setupViews();
    }

    /**
     * 生成全部子项并创建适配器
     */
    public void buildItems() {
        // Items are appended, so callers start with a new list each time, and a new adapter
        // replaces the old one on every build.
        int items_count = itemValues.length;
        for (int i = 0; i < items_count; i++) {
            SetListItem item = createItem(i);
            items.add(item);
        }

        adapter = new StageListAdapter(this.getContext(), items);
    }

    /**
     * 重新加载列表
     */
    public void refresh() {
        loadItemData();
        items = new ArrayList<>(itemValues.length);
        buildItems();
        initAdapterItems();
        // Rebinding is needed because buildItems() created a new adapter that the list view does
        // not yet hold.
        bindListView();
    }


    //<-------------------------------------- 接口实现 ----------------------------------->

    /**
     * 设置界面全局 消息监听器
     */
    public void initCallback() {
        // 初始化消息回调函数
        listener = new MessageListener() {
            @Override
            public void onMessage(int status, int param1, int param2) {
            }
        };
    }


    /*
     *  设置界面　回调函数
     */
    @Override
    public void onStageHide() {
    }


    @Override
    public void onStageShow() {

    }


    @Override
    public void onStageResume() {

    }


    @Override
    public void onStagePause() {

    }


    @Override
    public View getView() {
        // The view itself serves as the stage's view.
        return this;
    }

    //<-------------------------------------- 子类通过 重写 实现 的接口 ----------------------------------->

    /**
     * 初始化布局界面
     */
    public abstract void setupViews();

    /**
     * 加载列表项数据
     */
    public abstract void loadItemData();

    /**
     * 初始化列表项的数据
     */
    public abstract void initAdapterItems();

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
