package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int fastScrollEnabled = 2130903052;
        public static int fastScrollHorizontalThumbDrawable = 2130903053;
        public static int fastScrollHorizontalTrackDrawable = 2130903054;
        public static int fastScrollVerticalThumbDrawable = 2130903055;
        public static int fastScrollVerticalTrackDrawable = 2130903056;
        public static int layoutManager = 2130903076;
        public static int recyclerViewStyle = 2130903086;
        public static int reverseLayout = 2130903092;
        public static int spanCount = 2130903112;
        public static int stackFromEnd = 2130903113;
    }

    public static final class dimen {
        private dimen() {}
        public static int fastscroll_default_thickness = 2131034154;
        public static int fastscroll_margin = 2131034155;
        public static int fastscroll_minimum_range = 2131034156;
        public static int item_touch_helper_max_drag_scroll_per_frame = 2131034157;
        public static int item_touch_helper_swipe_escape_max_velocity = 2131034158;
        public static int item_touch_helper_swipe_escape_velocity = 2131034159;
    }

    public static final class id {
        private id() {}
        public static int item_touch_helper_previous_elevation = 2131230843;
    }

    public static final class styleable {
        private styleable() {}
        public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130903052, 2130903053, 2130903054,
                2130903055, 2130903056, 2130903076, 2130903092, 2130903112, 2130903113};
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
    }

}
