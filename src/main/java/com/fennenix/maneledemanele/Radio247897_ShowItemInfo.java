/*
 * Runnable that shows an item's own track info without a lookup. It closes dialog 3, drops the
 * activity's metadataTask and selectedItem, fills the fields from the item and opens dialog 2,
 * following the same steps as Radio247854_ShowItemInfo on the other activity's fields.
 */
package com.fennenix.maneledemanele;

final class Radio247897_ShowItemInfo implements Runnable {
        final Radio247897 outer;
        final AudioItem item;

        Radio247897_ShowItemInfo(Radio247897 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows the item's own title and description with all lookup fields blank. The scroll
            // offset is reset before the fields are filled.
            outer.removeDialog(3);
            outer.metadataTask = null;
            outer.selectedItem = null;
            outer.trackInfoScrollY = 0;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            // The flag is set before showDialog(2), so it is already true when the dialog is
            // requested.
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
