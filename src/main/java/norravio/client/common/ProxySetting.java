/*
 * Holds one immutable proxy configuration and stores it as string properties in the "config" group
 * of the database returned by NorravioDb.instance(). loadFromDB reads proxy_type first. When that
 * property is absent, it runs a one-time migration of the legacy flat proxy_* keys, then reads the
 * http- or socks-prefixed keys through loadSettingsOfProxyType. saveProxySetting writes the same
 * mapping back, and createWebProxy turns the stored address and port into a java.net.Proxy. HTTP
 * and SOCKS settings live under separate keys, so switching type does not erase the other type's
 * values.
 */
package norravio.client.common;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

import norravio.client.DAO.NorravioDb;
import norravio.client.DAO.Property;
import norravio.client.DAO.PropertyDAO;
import norravio.client.common.exceptions.FatalException;

@Immutable
public class ProxySetting {

  /**
   * The int values are what the proxy_type property stores; valueOf(int) maps them back and throws
   * FatalException for any other number, e.g. 3.
   */
  public static enum ProxyType {
    NoProxy(0), HttpProxy(1), SOCKSProxy(2);

    public static ProxyType valueOf(int value) {
      switch (value) {
        case 0:
          return NoProxy;
        case 1:
          return HttpProxy;
        case 2:
          return SOCKSProxy;
        default:
          throw new FatalException("Unknown proxy type " + value);
      }
    }

    private final int value;

    private ProxyType(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * Address and port are kept as the raw stored strings; the port is only parsed to an int in
   * createWebProxy.
   */
  private final ProxyType type_;
  private final String address_;
  private final String port_;
  private final boolean hasCredential_;
  private final String userName_;
  private final String password_;

  /**
   * Every string is empty and there is no credential, which passes the constructor's checks;
   * loadFromDB returns this as its no-proxy result.
   */
  public ProxySetting() {
    this(ProxyType.NoProxy, "", "", false, "", "");
  }

  public ProxySetting(ProxyType type, String address, String port,
      boolean hasCredential, String userName, String password) {
    Preconditions.checkNotNull(address);
    Preconditions.checkNotNull(port);
    Preconditions.checkNotNull(userName);
    Preconditions.checkNotNull(password);
    // User name and password must be both empty or both non-empty; e.g. user "a" with password ""
    // throws IllegalArgumentException, and this also surfaces when such values are loaded or
    // migrated from the database.
    Preconditions.checkArgument((!userName.isEmpty() && !password.isEmpty())
        || (userName.isEmpty() && password.isEmpty()),
        "Invalid userName: %s, and password: %s", userName, password);
    type_ = type;
    address_ = address;
    port_ = port;
    userName_ = userName;
    password_ = password;
    // The stored flag is true only when requested and both strings are non-empty, so passing true
    // with an empty name and password yields false.
    hasCredential_ = hasCredential && userName.length() > 0
        && password.length() > 0;
  }

  /**
   * When proxy_type is 0 this returns the default without reading any address keys; a non-numeric
   * stored value throws NumberFormatException and an unknown number throws FatalException.
   */
  public static ProxySetting loadFromDB() {
    ProxySetting noProxy = new ProxySetting();

    Property prop = PropertyDAO.get(NorravioDb.instance(),
        "config",
        "proxy_type");

    // 没有 proxy_type 属性时，尝试迁移老版本的代理设置
    if (prop == null) {
      // Migration may write proxy_type, so it is read again; if no legacy keys existed it stays
      // absent.
      migrateOldProxySettings();
      prop = PropertyDAO.get(NorravioDb.instance(),
          "config",
          "proxy_type");
    }

    if (prop == null) {
      // Persisting 0 here means later calls find proxy_type and skip the migration attempt.
      PropertyDAO.save(NorravioDb.instance(),
          "config",
          "proxy_type",
          ProxyType.NoProxy.getValue());
      return noProxy;
    }

    ProxyType type = ProxyType.valueOf(Integer.parseInt(prop.getValue()));
    return type == ProxyType.NoProxy ? noProxy : loadSettingsOfProxyType(type);
  }

  /**
   * Missing properties fall back to empty strings and a false credential flag; passing NoProxy
   * throws IllegalArgumentException.
   */
  public static ProxySetting loadSettingsOfProxyType(ProxyType type) {
    Property pAddress;
    Property pPort;
    Property pHasCredential;
    Property pUserName;
    Property pPassword;

    switch (type) {
      case HttpProxy:
        pAddress = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_http_address");
        pPort = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_http_port");
        pHasCredential = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_http_credential");
        pUserName = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_http_username");
        pPassword = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_http_password");
        break;
      case SOCKSProxy:
        pAddress = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_socks_address");
        pPort = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_socks_port");
        pHasCredential = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_socks_credential");
        pUserName = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_socks_username");
        pPassword = PropertyDAO.get(NorravioDb.instance(),
            "config",
            "proxy_socks_password");
        break;
      default:
        throw new IllegalArgumentException("Unknown type " + type);
    }
    String address = pAddress != null ? pAddress.getValue() : "";
    String port = pPort != null ? pPort.getValue() : "";
    String userName = pUserName != null ? pUserName.getValue() : "";
    String password = pPassword != null ? pPassword.getValue() : "";
    // Boolean.parseBoolean gives true only for "true" in any letter case; anything else, including
    // "yes", gives false.
    boolean hasCredential = pHasCredential != null ?
        Boolean.parseBoolean(pHasCredential.getValue()) : false;

    return new ProxySetting(type, address, port, hasCredential, userName,
        password);
  }

  /**
   * Converts the legacy proxy_enabled, proxy_address, proxy_port, proxy_user_name and
   * proxy_password keys into the HTTP-prefixed keys, then deletes the legacy keys; it does nothing
   * when none of the five exist.
   */
  private static void migrateOldProxySettings() {
    String PROPERTY_KEY_PROXY_ENABLED = "proxy_enabled";
    String PROPERTY_KEY_PROXY_ADDRESS = "proxy_address";
    String PROPERTY_KEY_PROXY_PORT = "proxy_port";
    String PROPERTY_KEY_PROXY_USER_NAME = "proxy_user_name";
    String PROPERTY_KEY_PROXY_PASSWORD = "proxy_password";

    boolean httpProxyEnabled = false;
    String address = "";
    String port = "";
    String userName = "";
    String password = "";
    boolean hasCredential = false;

    Property pEnabled = PropertyDAO.get(NorravioDb.instance(),
        "config", PROPERTY_KEY_PROXY_ENABLED);
    Property pAddress = PropertyDAO.get(NorravioDb.instance(),
        "config", PROPERTY_KEY_PROXY_ADDRESS);
    Property pPort = PropertyDAO.get(NorravioDb.instance(),
        "config", PROPERTY_KEY_PROXY_PORT);
    Property pUserName = PropertyDAO.get(NorravioDb.instance(),
        "config", PROPERTY_KEY_PROXY_USER_NAME);
    Property pPassword = PropertyDAO.get(NorravioDb.instance(),
        "config", PROPERTY_KEY_PROXY_PASSWORD);

    // FIXME: 怎样的设置才是合法的。如果合法但是设置属性之间有不一致呢？
    if (!(pEnabled == null && pAddress == null && pPort == null
        && pUserName == null && pPassword == null)) {
      // The flag is compared ignoring case, so "TRUE" enables the proxy; a missing flag means
      // disabled.
      if (pEnabled != null &&
          pEnabled.getValue().equalsIgnoreCase("true")) {
        httpProxyEnabled = true;
      }
      if (pAddress != null && !Strings.isNullOrEmpty(pAddress.getValue())) {
        address = pAddress.getValue();
      }
      if (pPort != null && !Strings.isNullOrEmpty(pPort.getValue())) {
        port = pPort.getValue();
      }
      if (pUserName != null && !Strings.isNullOrEmpty(pUserName.getValue())) {
        userName = pUserName.getValue();
      }
      if (pPassword != null && !Strings.isNullOrEmpty(pPassword.getValue())) {
        password = pPassword.getValue();
      }

      // Only an enabled legacy proxy must have an address and port; otherwise checkState throws
      // IllegalStateException and the legacy keys are not deleted.
      if (httpProxyEnabled) {
        Preconditions.checkState(address.length() > 0,
            "Why the proxy address is empty?");
        Preconditions.checkState(port.length() > 0,
            "Why the proxy port is empty?");
      }
      hasCredential = userName.length() > 0 && password.length() > 0;
      ProxySetting setting = new ProxySetting(ProxyType.HttpProxy, address,
          port, hasCredential, userName, password);

      // saveProxySetting writes proxy_type as 1 for this HttpProxy setting, so for a disabled
      // legacy proxy the type must be overwritten with 0 afterwards. The address and credentials
      // still stay under the http keys. E.g. enabled "false" with an address gives proxy_type 0,
      // and loadFromDB returns the no-proxy default.
      setting.saveProxySetting();
      if (!httpProxyEnabled) {
        PropertyDAO.save(NorravioDb.instance(),
            "config",
            "proxy_type",
            ProxyType.NoProxy.getValue());
      }

      // Deletion comes last, so if any earlier step throws, the legacy keys remain.
      List<String> names = Arrays.asList(PROPERTY_KEY_PROXY_ENABLED,
          PROPERTY_KEY_PROXY_ADDRESS, PROPERTY_KEY_PROXY_PORT,
          PROPERTY_KEY_PROXY_USER_NAME, PROPERTY_KEY_PROXY_PASSWORD);
      Multimap<String, String> keys = ArrayListMultimap.create();
      keys.putAll("config", names);
      PropertyDAO.batchDelete(NorravioDb.instance(), keys);
    }
  }

  /**
   * For HTTP and SOCKS types, Integer.parseInt turns an empty or non-numeric port such as "" into
   * a NumberFormatException. InetSocketAddress rejects ports outside 0 to 65535 and tries to
   * resolve the host name. The user name and password are not part of the returned Proxy.
   */
  public Proxy createWebProxy() {
    switch (type_) {
      case HttpProxy: {
        InetSocketAddress inetAddr = new InetSocketAddress(address_,
            Integer.parseInt(port_));
        return new Proxy(Proxy.Type.HTTP, inetAddr);
      }
      case SOCKSProxy: {
        InetSocketAddress inetAddr = new InetSocketAddress(address_,
            Integer.parseInt(port_));
        return new Proxy(Proxy.Type.SOCKS, inetAddr);
      }
      case NoProxy:
        return Proxy.NO_PROXY;
      default:
        throw new IllegalStateException("Unknown state " + type_);
    }
  }

  public ProxyType getType() {
    return type_;
  }

  public String getAddress() {
    return address_;
  }

  public String getPort() {
    return port_;
  }

  public boolean hasCredential() {
    return hasCredential_;
  }

  public String getUserName() {
    return userName_;
  }

  public String getPassword() {
    return password_;
  }

  /**
   * Combines all six fields in the same order equals compares them; 1231 and 1237 are the values
   * Boolean.hashCode uses for true and false.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((address_ == null) ? 0 : address_.hashCode());
    result = prime * result + (hasCredential_ ? 1231 : 1237);
    result = prime * result
        + ((password_ == null) ? 0 : password_.hashCode());
    result = prime * result + ((port_ == null) ? 0 : port_.hashCode());
    result = prime * result + ((type_ == null) ? 0 : type_.hashCode());
    result = prime * result
        + ((userName_ == null) ? 0 : userName_.hashCode());
    return result;
  }

  /**
   * Settings are equal only when type, address, port, credential flag, user name and password all
   * match, consistent with hashCode.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ProxySetting other = (ProxySetting) obj;
    if (address_ == null) {
      if (other.address_ != null)
        return false;
    } else if (!address_.equals(other.address_))
      return false;
    if (hasCredential_ != other.hasCredential_)
      return false;
    if (password_ == null) {
      if (other.password_ != null)
        return false;
    } else if (!password_.equals(other.password_))
      return false;
    if (port_ == null) {
      if (other.port_ != null)
        return false;
    } else if (!port_.equals(other.port_))
      return false;
    if (type_ != other.type_)
      return false;
    if (userName_ == null) {
      if (other.userName_ != null)
        return false;
    } else if (!userName_.equals(other.userName_))
      return false;
    return true;
  }

  /**
   * Writes proxy_type plus the five keys for the current type in one batch under "config". For
   * NoProxy only proxy_type is written, so earlier HTTP or SOCKS values stay stored and are read
   * again if that type is selected later. The credential flag is stored as "true" or "false".
   */
  public void saveProxySetting() {
    List<Property> props = Lists.newArrayList();
    props.add(new Property("proxy_type",
        Integer.toString(getType().getValue())));
    switch (type_) {
      case HttpProxy:
        props.add(new Property("proxy_http_address",
            getAddress()));
        props.add(new Property("proxy_http_port",
            getPort()));
        props.add(new Property("proxy_http_username",
            getUserName()));
        props.add(new Property("proxy_http_password",
            getPassword()));
        props.add(new Property(
            "proxy_http_credential",
            Boolean.toString(hasCredential())));
        break;
      case SOCKSProxy:
        props.add(new Property(
            "proxy_socks_address",
            getAddress()));
        props.add(new Property("proxy_socks_port",
            getPort()));
        props.add(new Property(
            "proxy_socks_username",
            getUserName()));
        props.add(new Property(
            "proxy_socks_password",
            getPassword()));
        props.add(new Property(
            "proxy_socks_credential",
            Boolean.toString(hasCredential())));
        break;
      default:
        break;
    }
    PropertyDAO.batchSave(NorravioDb.instance(),
        "config", props);
  }
}
