/**
 * OctreeNode represents a node in an octree color 
 * model.  Each node has eight possible child nodes, 
 * or sixteen when the alpha channel is quantized as well.
 */
final class OctreeNode
{
    
    /** Number of pixels in the node.  */
    int count;
    
    /** Sum of the red values of all the pixels in the node.  */
    int sumRed;
    
    /** Sum of the green values of all the pixels in the node.  */
    int sumGreen;
    
    /** Sum of the blue values of all the pixels in the node.  */
    int sumBlue;
    
    /** Sum of the alpha values of all the pixels in the node.  */
    int sumAlpha;
    
    /** Palette index, if the cell is a leaf.  */
    int paletteIndex;
    
    /** Quantizer this node belongs to.  */
    private OctreeBuilder quantizer;
    
    // Tree pointers and structure for this node.
    
    /** Parent node; the root node is its own parent.  */
    OctreeNode parent;
    
    /** Child nodes of this node.  */
    OctreeNode[] children;
    
    /** Index of this node under the parent.  */
    private int index;
    
    /** Level of this node in the tree.  */
    private int level;
    
    /** Reduction threshold; the node is merged into its parent once the limit reaches it.  */
    long threshold;
    
    // Color attributes for this node.
    
    /** Center value of the red coordinate for this cell.  */
    int centerRed;
    
    /** Center value of the green coordinate for this cell.  */
    int centerGreen;
    
    /** Center value of the blue coordinate for this cell.  */
    int centerBlue;
    
    /** Center value of the alpha coordinate for this cell.  */
    int centerAlpha;
    
    /** Number of populated child nodes.  */
    private int childCount;
    
    /**
     * Initialize the root node of an octree.
     */
    OctreeNode(OctreeBuilder quant) {
        quantizer = quant;
        parent = this;
        // Bits 0 to 2 of a child index pick the red, green and blue half of the cell and bit 3
        // picks the alpha half, so sixteen slots are needed only with alpha.
        children = new OctreeNode[quant.withAlpha ? 16 : 8];
        index = 0;
        level = 0;
        // The largest int threshold keeps the root above any reduction limit below
        // Integer.MAX_VALUE, so reduce leaves the root in place.
        threshold = Integer.MAX_VALUE;
        // The root cell spans 0 to 255 on every axis, so its center is 0x80.
        centerRed = 0x80;
        centerGreen = 0x80;
        centerBlue = 0x80;
        centerAlpha = 0x80;
    }
    
    /**
     * Initialize an octree node, inserting it into the
     * octree at specified level.
     * @param parent Parent node this node is added to.
     * @param index Index of this node under parent.
     * @param level Level of this node within the octree.
     */
    OctreeNode(OctreeNode parent, int index, int level) {
        this.quantizer = parent.quantizer;
        this.parent = parent;
        children = new OctreeNode[quantizer.withAlpha ? 16 : 8];
        this.index = index;
        this.level = level;
        // filled counts every node in the tree, while count grows only for nodes created at the
        // leaf depth.
        quantizer.filled++;
        if (level == quantizer.depth) {
            quantizer.count++;
        }
        parent.childCount++;
        parent.children[index] = this;
        // Offset from the parent center to this child's center. Level 1 gives 1 << 7 >> 1 = 64, so
        // centers 0x40 or 0xC0; level 2 gives 32.
        int span = 1 << (8 - level) >> 1;
        // A set index bit moves the center up on that axis and a clear bit moves it down.
        centerRed = parent.centerRed + ((index & 1) > 0 ? span : -span);
        centerGreen = parent.centerGreen + ((index & 2) > 0 ? span : -span);
        centerBlue = parent.centerBlue + ((index & 4) > 0 ? span : -span);
        centerAlpha = parent.centerAlpha + ((index & 8) > 0 ? span : -span);
    }
    
    /**
     * Remove this node from the tree, moving its pixel count 
     * and color sums up to the parent node.
     */
    private void mergeIntoParent() {
        // Count and sums move up so the parent's average still covers these pixels. The references
        // are cleared afterwards, so a merged node must not be used again.
        parent.childCount--;
        parent.count += count;
        parent.sumRed += sumRed;
        parent.sumGreen += sumGreen;
        parent.sumBlue += sumBlue;
        parent.sumAlpha += sumAlpha;
        parent.children[index] = null;        
        quantizer.filled--;
        quantizer = null;
        parent = null;
    }    
    
    /**
     * Reduce this node and its subtree.  Every node whose 
     * threshold is at or below the limit is merged into its 
     * parent; the remaining nodes holding pixels are counted.
     * @param limit Limit of the threshold used to reduce the tree. 
     * @param bucket Smallest threshold of the remaining nodes found so far.
     * @return Smallest threshold of the remaining nodes.
     */
    final long reduce(long limit, long bucket) {
        // First reduce any child nodes that may still exist.
        if (childCount != 0) {
            // Children are reduced first so their sums reach this node before its own threshold
            // decides whether it merges as well.
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    bucket = children[i].reduce(limit, bucket);
                }
            }
        }
        // If we are under the limit, merge into the parent.
        // Otherwise, count the leaf and track the smallest threshold.
        if (threshold <= limit) {
            mergeIntoParent();
        } else {
            // Only nodes that hold pixels become colors, so only they are counted.
            if (count != 0) {
                quantizer.count++;
            }
            // The smallest threshold that survived is passed back, which is the lowest limit that
            // would merge another node.
            if (threshold < bucket) {
                bucket = threshold;
            }
        }
        return bucket;
    }    
    
    /**
     * Merge all nodes at the quantizer's depth into their parents.
     */
    final void collapseLeaves() {
        
        // Collapse children first.
        if (childCount != 0) {
            // Children collapse before the depth test, so a node at the depth merges up only after
            // its own subtree was collapsed.
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].collapseLeaves();
                }
            }
        }
        // Collapse leaf nodes at specified level.
        if (level == quantizer.depth) {
            mergeIntoParent();
        }
    }
    
    /**
     * Store the average color of every node in this subtree that 
     * holds pixels in the palette and remember its palette index.
     */
    final void storeAverageColor() {
        
        // Process the children first.
        if (childCount != 0) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].storeAverageColor();
                }
            }
        }
        // Nothing to process if no accumulated values.  The 
        // averages are rounded to the nearest integer.
        if (count != 0) {
            // Adding half the count rounds to nearest: a red sum of 5 over 2 pixels gives (5 + 1)
            // / 2 = 3.
            int r = (sumRed + (count >> 1)) / count;
            int g = (sumGreen + (count >> 1)) / count;
            int b = (sumBlue + (count >> 1)) / count;
            int a = (sumAlpha + (count >> 1)) / count;
            // Masking keeps each channel within one byte before packing into ARGB.
            r = r & 0xFF;
            g = g & 0xFF;
            b = b & 0xFF;
            a = a & 0xFF;
            // quantizer.count is the next free palette slot and advances once per stored color, so
            // entries follow this post-order traversal.
            quantizer.palette[quantizer.count] = (a << 24) | (r << 16) | (g << 8) | b;
            paletteIndex = quantizer.count++;
        }
    }
    
    /**
     * Search this subtree for the palette color closest to the 
     * specified color and record it in the match if it is closer 
     * than the best one found so far.
     * @param r Red component of color to find.
     * @param g Green component of color to find.
     * @param b Blue component of color to find.
     * @param a Alpha component of color to find.
     * @param nmatch Node matching structure to hold best match.
     */
    final void findNearestColor(int r, int g, int b, int a, NearestMatch nmatch) {
        
        // Check all existing child nodes.
        if (childCount != 0) {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    children[i].findNearestColor(r, g, b, a, nmatch);
                }
            }
        }
        if (count != 0) {
            // paletteIndex is set only by storeAverageColor, so this search must run after it.
            int col = quantizer.palette[paletteIndex];
            int cr = (col >> 16) & 0xFF;
            int cg = (col >> 8) & 0xFF;
            int cb = col & 0xFF;
            int ca = (col >>> 24) & 0xFF;
            int dist;
            if (quantizer.withAlpha) {
                // squares is indexed by the difference plus 255, mapping -255..255 to 0..510.
                // Alpha adds to the distance only when the tree was built with alpha.
                dist = ColorQuantizer.squares[cr - r + 255] + ColorQuantizer.squares[cg - g + 255] + ColorQuantizer.squares[cb - b + 255] + ColorQuantizer.squares[ca - a + 255];
            } else {
                dist = ColorQuantizer.squares[cr - r + 255] + ColorQuantizer.squares[cg - g + 255] + ColorQuantizer.squares[cb - b + 255];
            }
            // Strict less-than keeps the first of equally close colors in traversal order.
            // bestDistance must start above any real distance or nothing is matched.
            if (dist < nmatch.bestDistance) {
                nmatch.bestDistance = dist;
                nmatch.bestIndex = paletteIndex;
            }
        }
    }    
    
    /**
     * Return string representation of octree node.
     */
    @Override
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        if (parent == this) {
            buf.append("root");
        } else {
            buf.append("node");
        }
        buf.append(' ').append(level).append(" [").append(centerRed).append(',').append(centerGreen).append(',').append(centerBlue).append(']');
        return new String(buf);
    }
}
