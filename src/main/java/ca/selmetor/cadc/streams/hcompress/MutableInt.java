/*
 * Wraps one int that can be read with intValue and replaced with setValue, so one holder can carry
 * a changing value.
 */
package ca.selmetor.cadc.streams.hcompress;

/**
 * A mutable holder for an int value.
 */
class MutableInt
{

    private int value;

    public MutableInt(int value)
    {
        this.value = value;
    }

    /**
     * Unboxes the argument, so a null Integer throws NullPointerException.
     */
    public MutableInt(Integer value)
    {
        this.value = value.intValue();
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public int intValue()
    {
        return this.value;
    }

    public String toString()
    {
        return Integer.toString(value);
    }

}
