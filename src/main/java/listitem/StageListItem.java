package listitem;

/**
 * One row of a second-level list. Integer.MAX_VALUE in subGroupId means "no subgroup".
 */
public class StageListItem {
    public int groupId;
    public int value;
    public int form;
    public int subGroupId;
    public String title;
    public boolean selected;
    public Object tag;
}
