package norravio.client.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reaches fields and methods that are not public (SWT internals), looking up the class tree. */
public final class ReflectionUtils {

  private ReflectionUtils() {
  }

  public static Object getFieldValue(Object obj, String fieldName)
      throws ReflectiveOperationException {
    // getDeclaredField only sees fields declared on that exact class, so the walk climbs from the
    // runtime class upward, and a subclass field hides a superclass field of the same name.
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(obj);
      } catch (NoSuchFieldException e) {
        // look in the super class
      }
    }
    // Reached only when no class in the chain declares the field.
    throw new NoSuchFieldException(fieldName + " in " + obj.getClass());
  }

  /** @param paramTypes null for a method without parameters */
  public static Object invokeMethod(Object obj, String methodName, Class<?>[] paramTypes,
      Object[] args) throws ReflectiveOperationException {
    // A null paramTypes matches only a no-argument method, because lookup needs exact parameter
    // types.
    Class<?>[] types = paramTypes == null ? new Class<?>[0] : paramTypes;
    for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Method method = c.getDeclaredMethod(methodName, types);
        method.setAccessible(true);
        return method.invoke(obj, args);
      } catch (NoSuchMethodException e) {
        // look in the super class
      }
    }
    throw new NoSuchMethodException(methodName + " in " + obj.getClass());
  }
}
