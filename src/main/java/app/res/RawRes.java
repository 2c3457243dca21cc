/*
 * Ids of raw resources from R.raw: guide videos, sounds and template files, under local names.
 * Each field holds the value of the R.raw field it names.
 */
package app.res;

import com.dy.capture.google.R;

public final class RawRes {
    public static final int guide_video_first = R.raw.guide_video_first;
    public static final int guide_video_first_alt = R.raw.guide_video_first_alt;
    public static final int guide_video_second = R.raw.guide_video_second;
    public static final int guide_video_second_alt = R.raw.guide_video_second_alt;
    public static final int long_press_sound = R.raw.long_press_sound;
    /**
     * The fields from here on use camelCase for resources named with underscores, for example
     * shutterSound for shutter_sound.
     */
    public static final int shutterSound = R.raw.shutter_sound;
    public static final int templateCar = R.raw.template_car;
    public static final int templateDream = R.raw.template_dream;
    public static final int templateDynamic = R.raw.template_dynamic;
    public static final int templateDynamicTwo = R.raw.template_dynamic_two;
    public static final int templateFashion = R.raw.template_fashion;
    public static final int templateJazz = R.raw.template_jazz;
    public static final int templateJazzThree = R.raw.template_jazz_three;
    public static final int templateJazzTwo = R.raw.template_jazz_two;
    public static final int templateMuted = R.raw.template_muted;
    public static final int templatePark = R.raw.template_park;
    public static final int templateQuiet = R.raw.template_quiet;
    public static final int templateRomantic = R.raw.template_romantic;
    public static final int templateSilent = R.raw.template_silent;
    /**
     * track_sound keeps its underscore name.
     */
    public static final int track_sound = R.raw.track_sound;
}
