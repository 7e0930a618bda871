/*
 * Plain holder for one saved lock: its MAC, display name, widget flag, an integer right and a
 * position.
 */
package com.mivara;

public class MesSerrures_objet {
    private String nom;
    private String mac;
    /**
     * False unless the stored widget string contains this MAC.
     */
    private boolean widget;
    /**
     * Defaults to 0 when no right is stored.
     */
    private int droit;
    private int position;

    public String getNom() {
        return nom;
    }
    public void setNom(String nom) {
        this.nom = nom;
    }
    public String getMac() {
        return mac;
    }
    public void setMac(String mac) {
        this.mac = mac;
    }
    public boolean getWidget() {
        return widget;
    }
    public void setWidget(boolean widget) {
        this.widget = widget;
    }
    public int getDroit() {
        return droit;
    }
    public void setDroit(int droit) {
        this.droit = droit;
    }
    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
}
