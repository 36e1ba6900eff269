/**
 * NearestMatch is used to return the color index in the 
 * palette that is nearest to a given color.  The index and distance 
 * between the given color and the color entry are returned.
 */
final class NearestMatch
{
    /** Index of nearest colour in the palette  */
    int bestIndex;
    
    /** Distance between the nearest palette color and the given color.  */
    int bestDistance;

}
