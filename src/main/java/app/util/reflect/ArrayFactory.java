package app.util.reflect;

import java.lang.reflect.Array;

public final class ArrayFactory
{
	/** Create a new array of the specified type and size. Note that the
	    return type is an Object even though the array will actually be
	    of the type specified in elementType.
	    @param elementType element type of the array to instantiate
	    @param arraySize desired number of elements in the new array
	    @return the new array, whose class will match elementType
	    @throws NegativeArraySizeException if arraySize &lt; 0
	    @throws NullPointerException if elementType is null */
	public static Object newArray(Class elementType, int arraySize)
	{
		// The result is a real elementType array, so casting it to that array type succeeds;
		// int.class yields an int[].
		return Array.newInstance(elementType, arraySize);
	}
}
