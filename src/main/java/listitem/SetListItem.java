package listitem;

/**
 * One row of a settings list: its title, the stage it opens (layout and title), the icon of the
 * current value (0 for none) and the row kind.
 */
public class SetListItem {
    public int titleId;
    public int stageType;
    public int stageTitleId;
    public int valueIcon;
    public int viewType;
    public int group;
}
