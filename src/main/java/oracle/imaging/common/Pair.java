/*
 * Holds two values of any two types, set in the constructor and exposed only through getters.
 */
package oracle.imaging.common;

public class Pair<F, S>
{
    private F first;
    private S second;

    public Pair(F one, S two)
    {
        first = one;
        second = two;
    }

    public F getFirst()
    {
        return first;
    }

    public S getSecond()
    {
        return second;
    }
}
