package eu.brisario.android.commons.collage;

import java.util.ArrayList;
import java.util.List;

public class CollageLayout {

    final double ratio;

    private final List<CollageTile> tiles = new ArrayList<>();

    public CollageLayout(double ratio) {
        this.ratio = ratio;
    }

    public void addTile(CollageTile tile) {
        tiles.add(tile);
    }

    double getRatio() {
        return ratio;
    }

    /**
     * Returns the live list, so changes made by callers alter this layout.
     */
    List<CollageTile> getTiles() {
        return tiles;
    }

    /**
     * Returns the number of tiles whose type reports the given kind, or 0 if none match.
     */
    int countType(int type) {
        int count = 0;
        for (CollageTile tile: tiles) {
            count += tile.getType().kind() == type ? 1 : 0;
        }
        return count;
    }

}
