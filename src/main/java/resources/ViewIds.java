/*
 * Exposes the platform's content view id, android.R.id.content, as a constant.
 */
package resources;

public final class ViewIds {

    public final static int contentId = android.R.id.content;
}
