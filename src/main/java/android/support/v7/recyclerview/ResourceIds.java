/*
 * Resource identifiers for RecyclerView: a group of dimension ids and a styleable array with index
 * constants into it. The two parts of the styleable group belong together, because each index
 * constant picks one slot of the RecyclerView array.
 */
package android.support.v7.recyclerview;

public final class ResourceIds
{
    public static final class DimensIds
    {
        public static final int fastscroll_default_thickness = 2131099762;
        public static final int fastscroll_margin = 2131099763;
        public static final int fastscroll_minimum_range = 2131099764;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099772;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099773;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099774;
    }
    
    /**
     * Each RecyclerView_ constant is a position in the RecyclerView array, not an attribute id.
     * For example, RecyclerView_layoutManager is 7, so it selects the eighth entry. The array's
     * order must therefore stay in step with these constants.
     */
    public static final class RecyclerViewStyleable
    {
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 2;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
        public static final int RecyclerView_layoutManager = 7;
        public static final int RecyclerView_reverseLayout = 8;
        public static final int RecyclerView_spanCount = 9;
        public static final int RecyclerView_stackFromEnd = 10;
        
        static {
            RecyclerView = new int[] { 16842948, 16842993, 2130903174, 2130903175, 2130903176, 2130903177, 2130903178, 2130903205, 2130903306, 2130903321, 2130903327 };
        }
    }
}
