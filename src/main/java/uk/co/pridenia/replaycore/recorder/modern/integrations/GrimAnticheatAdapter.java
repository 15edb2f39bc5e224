package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

/**
 * Optional Grim flag adapter. Detection is reflective so it works without Grim installed and
 * tries several known flag event class names.
 */
public final class GrimAnticheatAdapter extends ReflectiveAnticheatAdapter {

    /**
     * Reference maximum violation level, handed to the superclass together with the candidate flag
     * event class names.
     */
    private static final int REFERENCE_MAX_VL = 20;

    public GrimAnticheatAdapter(AnticheatFlagRouter router) {
        super("grim", new String[] {"GrimAC", "Grim"}, "2.0",
                Arrays.asList(
                        "ac.grim.grimac.api.events.FlagEvent",
                        "ac.grim.grimac.api.event.FlagEvent",
                        "ac.grim.grimac.api.events.PlayerFlagEvent"),
                REFERENCE_MAX_VL, router);
    }
}
