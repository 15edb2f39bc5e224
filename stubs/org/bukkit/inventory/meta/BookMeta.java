// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

/** A written book's title, author and pages. */
public interface BookMeta extends ItemMeta {

    boolean hasTitle();

    String getTitle();

    boolean hasAuthor();

    String getAuthor();

    List<String> getPages();

    Component title();

    Component author();

    int getPageCount();

    /** Page {@code page}, counted from 1. */
    Component page(int page);
}
