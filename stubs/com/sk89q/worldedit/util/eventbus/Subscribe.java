// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.util.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a one-parameter method that {@link EventBus} calls with each posted event of that parameter's type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
