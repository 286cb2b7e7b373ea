/* Stand-in for the Paper server API (not the real server): an anvil's two inputs and result slot, with its repair cost. */
package org.bukkit.inventory;

public class AnvilInventory extends Inventory {
    private int repairCost;

    public AnvilInventory() {
        super(3, null);
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int repairCost) {
        this.repairCost = repairCost;
    }
}
