/*
 * Holds the tap link, background image URL and config server URL, filled from JSON.
 */
package com.brarobex.underconstruction;

public class Construction {
    public String link;
    public String imageUrl;
    public String serverUrl;
}
