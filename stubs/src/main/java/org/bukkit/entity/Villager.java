/* Stand-in for the Paper server API (not the real server): a villager with a profession. */
package org.bukkit.entity;

public class Villager extends AbstractVillager {
    private Profession profession = Profession.NONE;

    public Profession getProfession() {
        return profession;
    }

    public void setProfession(Profession profession) {
        this.profession = profession;
    }

    public enum Profession {
        /**
         * Only three of the game's professions exist here.
         */
        NONE, FARMER, LIBRARIAN
    }
}
