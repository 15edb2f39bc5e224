/*
 * Passes the Vulcan settings to the shared reflective adapter: the id "vulcan", the name "Vulcan",
 * the version string "2.0", two Vulcan event class names, a reference violation level of 30 and
 * the flag router.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.Arrays;

public final class VulcanAnticheatAdapter extends ReflectiveAnticheatAdapter {

    private static final int REFERENCE_MAX_VL = 30;

    public VulcanAnticheatAdapter(AnticheatFlagRouter router) {
        super(
                "vulcan",
                new String[] { "Vulcan" },
                "2.0",
                Arrays.asList(
                        "me.frep.vulcan.api.event.VulcanFlagEvent",
                        "me.frep.vulcan.api.event.VulcanViolationEvent"
                ),
                REFERENCE_MAX_VL,
                router
        );
    }
}
