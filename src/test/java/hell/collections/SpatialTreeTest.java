/*
 * A spatial tree over 1000 by 1000 bounds takes ten tiles, enough to split its nodes, and refuses
 * a tile that reaches past its bounds. A rectangle query must return exactly tiles 1 to 3.
 * Removing tile 2 through a fresh, equal holder must shrink that result.
 */
package hell.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/**
 * The spatial tree finds the objects whose rectangles meet a query rectangle, also after the
 * nodes split, and rejects objects outside its bounds.
 */
public class SpatialTreeTest {

    @Test
    public void findsTheObjectsInARectangle() {
        final SpatialTree<String> tree = new SpatialTree<>(new Rectangle(0, 0, 1000, 1000), 2, 5);

        for (int i = 0; i < 10; ++i) {
            assertTrue(tree.add(new RectangleObjectHolder<>(i * 100, i * 100, 50, 50, "tile" + i)));
        }
        // The tile starts at 990 and is 50 wide, so it reaches past 1000; it is refused and the
        // size stays at 10.
        assertFalse(tree.add(new RectangleObjectHolder<>(990, 990, 50, 50, "outside")));
        assertEquals(10, tree.size());

        final Set<String> found = new HashSet<>();
        for (RectangleObjectHolder<String> holder : tree.getObjectsInRect(new Rectangle(120, 120, 330, 330))) {
            found.add(holder.getObject());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("tile1", "tile2", "tile3")), found);

        // The holder is a new instance, so removal must match on coordinates and object rather
        // than identity.
        assertTrue(tree.remove(new RectangleObjectHolder<>(200, 200, 50, 50, "tile2")));
        // Tiles 1 and 3 remain in the same query.
        assertEquals(2, tree.getObjectsInRect(new Rectangle(120, 120, 330, 330)).size());
    }
}
