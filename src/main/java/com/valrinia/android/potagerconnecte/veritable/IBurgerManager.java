package com.valrinia.android.potagerconnecte.veritable;

/**
 * Interface permettant d'implémenter (par des activités notament) la gestion du "burger-menu"
 */

public interface IBurgerManager {
    /**
     * Implemented by the hosting activity to open or close the burger-menu drawer.
     */
    void    openDrawer  ();
    void    closeDrawer ();
}
