/* Stand-in for the Paper server API (not the real server): the data of a liquid; level 0 is a source block. */
package org.bukkit.block.data;

import org.bukkit.Material;

public class Levelled extends BlockData {
    private int level;

    public Levelled(Material material) {
        super(material);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Any int is kept, where Bukkit throws for a level outside the block's minimum and
        // maximum.
        this.level = level;
    }
}
