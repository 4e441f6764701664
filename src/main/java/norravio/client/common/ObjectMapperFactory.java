/*
 * Hands each thread its own Jackson ObjectMapper, configured to ignore unknown JSON properties,
 * through one lazily created factory instance. Each thread's mapper sits behind a SoftReference,
 * so the garbage collector may reclaim it under memory pressure; get() then builds a replacement.
 */
package norravio.client.common;

import java.lang.ref.SoftReference;

import net.jcip.annotations.ThreadSafe;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

@ThreadSafe
public final class ObjectMapperFactory {
  /**
   * The nested holder class defers creating the instance until instance() is first called, and JVM
   * class initialization guards that creation.
   */
  private static class Holder {
    public static final ObjectMapperFactory instance_ = new ObjectMapperFactory();
  }

  public static ObjectMapperFactory instance() {
    return Holder.instance_;
  }

  private ObjectMapper createMapper() {
    ObjectMapper om = new ObjectMapper();
    om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
        false);
    return om;
  }

  private final ThreadLocal<SoftReference<ObjectMapper>> mapper_ = new ThreadLocal<SoftReference<ObjectMapper>>() {
    @Override
    protected SoftReference<ObjectMapper> initialValue() {
      return new SoftReference<ObjectMapper>(createMapper());
    }
  };

  private ObjectMapperFactory() {
  }

  public ObjectMapper get() {
    SoftReference<ObjectMapper> ref = mapper_.get();
    // The result is null when the soft reference was cleared. The new mapper is stored so that
    // later calls on this thread reuse it.
    ObjectMapper ret = ref.get();
    if (ret == null) {
      ret = createMapper();
      mapper_.set(new SoftReference<ObjectMapper>(ret));
    }
    return ret;
  }
}
