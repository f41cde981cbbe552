/*
 * Holds int identifiers as public static final fields. The class has no instance state and no
 * methods; other code only reads these values. Most fields are set inline, but the two
 * browser_actions fields are blank finals assigned in the static block, which changes how other
 * classes see them.
 */
package app.res.dimen;

public final class DimenIds {
    /**
     * Declared without an initializer, so this is not a compile-time constant: classes that use it
     * read the field at run time and trigger this class's initialization, instead of having the
     * value copied into their own code.
     */
    public static final int browser_actions_context_menu_max_width;
    public static final int browser_actions_context_menu_min_padding;
    public static final int compat_button_inset_horizontal_material = 2131099732;
    public static final int compat_button_inset_vertical_material = 2131099733;
    public static final int compat_button_padding_horizontal_material = 2131099734;
    public static final int compat_button_padding_vertical_material = 2131099735;
    public static final int compat_control_corner_material = 2131099736;
    public static final int compat_notification_large_icon_max_height = 2131099737;
    public static final int compat_notification_large_icon_max_width = 2131099738;
    public static final int notification_action_icon_size = 2131099767;
    public static final int notification_action_text_size = 2131099768;
    public static final int notification_big_circle_margin = 2131099769;
    public static final int notification_content_margin_start = 2131099770;
    public static final int notification_large_icon_height = 2131099771;
    public static final int notification_large_icon_width = 2131099772;
    public static final int notification_main_column_padding_top = 2131099773;
    public static final int notification_media_narrow_margin = 2131099774;
    public static final int notification_right_icon_size = 2131099775;
    public static final int notification_right_side_padding_top = 2131099776;
    public static final int notification_small_icon_background_padding = 2131099777;
    public static final int notification_small_icon_size_as_large = 2131099778;
    public static final int notification_subtext_size = 2131099779;
    public static final int notification_top_pad = 2131099780;
    public static final int notification_top_pad_large_text = 2131099781;

    static {
        // Runs once, when the class is initialized. Java requires each blank final above to be
        // assigned exactly once here, or the class does not compile.
        browser_actions_context_menu_max_width = 2131099726;
        browser_actions_context_menu_min_padding = 2131099727;
    }
}
