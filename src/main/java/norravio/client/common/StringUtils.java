/*
 * Static text helpers shared across the client: UTF-8 and Base64 conversion, display formatting,
 * random tokens, checks of e-mail and phone number shapes, and a country to calling-code table
 * parsed from one packed string. The methods keep no state between calls; the only shared values
 * are the compiled patterns and one SecureRandom, all created once when the class loads.
 */
package norravio.client.common;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Pattern;

public final class StringUtils {
  private static final Pattern EMAIL_PATTERN =
      Pattern.compile("^[^@\\s<>]+@[^@\\s<>]+\\.[^@\\s<>]+$");
  /**
   * An optional "+86" or "86" prefix, then 11 digits starting with 1 and a second digit from 3 to
   * 9, e.g. "13800000000" or "+8613800000000".
   */
  private static final Pattern CN_CELL_PHONE_PATTERN = Pattern.compile("^(\\+?86)?1[3-9]\\d{9}$");
  private static final Pattern INTERNATIONAL_PHONE_PATTERN = Pattern.compile("^\\+\\d{7,15}$");
  /**
   * 56 characters: lower and upper case letters without 'l', 'o', 'I' and 'O', plus the digits 2
   * to 9, so generated strings never contain '0' or '1'.
   */
  private static final String RANDOM_CHARS =
      "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
  private static final SecureRandom random_ = new SecureRandom();

  // "name:calling code" in the order they are listed; PhoneVerifyDialog selects China by index 42
  private static final String COUNTRY_CODES = "Afghanistan:93,Albania:355,Algeria:213,"
      + "American Samoa:1684,Andorra:376,Angola:244,Anguilla:1264,Antarctica:672,"
      + "Antigua and Barbuda:1268,Argentina:54,Armenia:374,Aruba:297,Australia:61,Austria:43,"
      + "Azerbaijan:994,Bahamas:1242,Bahrain:973,Bangladesh:880,Barbados:1246,Belarus:375,"
      + "Belgium:32,Belize:501,Benin:229,Bermuda:1441,Bhutan:975,Bolivia:591,"
      + "Bosnia and Herzegovina:387,Botswana:267,Brazil:55,British Virgin Islands:1284,Brunei:673,"
      + "Bulgaria:359,Burkina Faso:226,Burundi:257,Cambodia:855,Cameroon:237,Canada:1,"
      + "Cape Verde:238,Cayman Islands:1345,Central African Republic:236,Chad:235,Chile:56,"
      + "China:86,Colombia:57,Comoros:269,Congo:242,Cook Islands:682,Costa Rica:506,Croatia:385,"
      + "Cuba:53,Cyprus:357,Czech Republic:420,Democratic Republic of the Congo:243,Denmark:45,"
      + "Djibouti:253,Dominica:1767,Dominican Republic:1809,Ecuador:593,Egypt:20,El Salvador:503,"
      + "Equatorial Guinea:240,Eritrea:291,Estonia:372,Ethiopia:251,Falkland Islands:500,"
      + "Faroe Islands:298,Fiji:679,Finland:358,France:33,French Guiana:594,"
      + "French Polynesia:689,Gabon:241,Gambia:220,Georgia:995,Germany:49,Ghana:233,"
      + "Gibraltar:350,Greece:30,Greenland:299,Grenada:1473,Guadeloupe:590,Guam:1671,"
      + "Guatemala:502,Guinea:224,Guinea-Bissau:245,Guyana:592,Haiti:509,Honduras:504,"
      + "Hong Kong:852,Hungary:36,Iceland:354,India:91,Indonesia:62,Iran:98,Iraq:964,Ireland:353,"
      + "Israel:972,Italy:39,Ivory Coast:225,Jamaica:1876,Japan:81,Jordan:962,Kazakhstan:7,"
      + "Kenya:254,Kiribati:686,Kuwait:965,Kyrgyzstan:996,Laos:856,Latvia:371,Lebanon:961,"
      + "Lesotho:266,Liberia:231,Libya:218,Liechtenstein:423,Lithuania:370,Luxembourg:352,"
      + "Macau:853,Macedonia:389,Madagascar:261,Malawi:265,Malaysia:60,Maldives:960,Mali:223,"
      + "Malta:356,Marshall Islands:692,Martinique:596,Mauritania:222,Mauritius:230,Mexico:52,"
      + "Micronesia:691,Moldova:373,Monaco:377,Mongolia:976,Montenegro:382,Montserrat:1664,"
      + "Morocco:212,Mozambique:258,Myanmar:95,Namibia:264,Nauru:674,Nepal:977,Netherlands:31,"
      + "New Caledonia:687,New Zealand:64,Nicaragua:505,Niger:227,Nigeria:234,North Korea:850,"
      + "Norway:47,Oman:968,Pakistan:92,Palau:680,Palestine:970,Panama:507,"
      + "Papua New Guinea:675,Paraguay:595,Peru:51,Philippines:63,Poland:48,Portugal:351,"
      + "Puerto Rico:1787,Qatar:974,Reunion:262,Romania:40,Russia:7,Rwanda:250,"
      + "Saint Kitts and Nevis:1869,Saint Lucia:1758,Saint Vincent and the Grenadines:1784,"
      + "Samoa:685,San Marino:378,Sao Tome and Principe:239,Saudi Arabia:966,Senegal:221,"
      + "Serbia:381,Seychelles:248,Sierra Leone:232,Singapore:65,Slovakia:421,Slovenia:386,"
      + "Solomon Islands:677,Somalia:252,South Africa:27,South Korea:82,South Sudan:211,"
      + "Spain:34,Sri Lanka:94,Sudan:249,Suriname:597,Swaziland:268,Sweden:46,Switzerland:41,"
      + "Syria:963,Taiwan:886,Tajikistan:992,Tanzania:255,Thailand:66,Timor-Leste:670,Togo:228,"
      + "Tonga:676,Trinidad and Tobago:1868,Tunisia:216,Turkey:90,Turkmenistan:993,"
      + "Turks and Caicos Islands:1649,Tuvalu:688,Uganda:256,Ukraine:380,"
      + "United Arab Emirates:971,United Kingdom:44,United States:1,Uruguay:598,Uzbekistan:998,"
      + "Vanuatu:678,Venezuela:58,Vietnam:84,Yemen:967,Zambia:260,Zimbabwe:263";

  private StringUtils() {
  }

  public static byte[] stringToUTF8Bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static String utf8BytesToString(byte[] bytes) {
    // Malformed byte sequences become the replacement character U+FFFD rather than throwing.
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static String utf8BytesToString(byte[] bytes, int offset, int length) {
    return new String(bytes, offset, length, StandardCharsets.UTF_8);
  }

  public static String bytesToBase64String(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /** The URL and file name safe alphabet ('-' and '_'), without padding. */
  public static String bytesToURLSafeBase64String(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public static byte[] decodeBase64ToBytes(String base64) {
    // Standard alphabet only: input holding '-' or '_' from the URL-safe encoders throws
    // IllegalArgumentException.
    return Base64.getDecoder().decode(base64);
  }

  /**
   * Encodes the UTF-8 bytes of a string with the URL and file name safe alphabet: the result
   * names directories (DirectoryUtils.UserDataPath).
   */
  public static String encodeToBase64String(String s) {
    // Unlike bytesToURLSafeBase64String this keeps the '=' padding, so "a" encodes to "YQ==" here.
    return Base64.getUrlEncoder().encodeToString(stringToUTF8Bytes(s));
  }

  /** Reverses {@link #encodeToBase64String(String)}; throws IllegalArgumentException. */
  public static String decodeBase64ToString(String base64) {
    return utf8BytesToString(Base64.getUrlDecoder().decode(base64));
  }

  public static String uuidToString(UUID uuid) {
    return uuid.toString();
  }

  /** "nick &lt;account&gt;", or the account alone when there is no nick name. */
  public static String getFriendlyAccount(String account, String nickName) {
    // A nick name equal to the account adds nothing, so the account is returned alone; otherwise
    // nick N with account A gives "N <A>".
    if (Strings.isNullOrEmpty(nickName) || nickName.equals(account)) {
      return account;
    }
    return nickName + " <" + account + ">";
  }

  public static boolean isEmailAddr(String s) {
    return s != null && EMAIL_PATTERN.matcher(s.trim()).matches();
  }

  /** Cuts the string to at most maxLength characters, marking the cut with "...". */
  public static String shortenString(String s, int maxLength) {
    // With maxLength 6, "abcdefgh" becomes "abc..." (6 characters), while a string of 6 or fewer
    // comes back unchanged.
    if (s.length() <= maxLength) {
      return s;
    }
    // No room for the marker: "abcdefgh" with 2 gives "ab", and zero or a negative maxLength gives
    // "".
    if (maxLength <= 3) {
      return s.substring(0, Math.max(maxLength, 0));
    }
    return s.substring(0, maxLength - 3) + "...";
  }

  public static String randomString(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // Each character is drawn uniformly from the 56; length 0 gives "", a negative length throws
      // from the StringBuilder constructor.
      sb.append(RANDOM_CHARS.charAt(random_.nextInt(RANDOM_CHARS.length())));
    }
    return sb.toString();
  }

  public static String extractDigitsFromString(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only ASCII '0' to '9' are kept, so "+86 138-0000" gives "861380000".
      if (c >= '0' && c <= '9') {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public static boolean isValidChineseCellPhoneNum(String s) {
    // Whitespace and hyphens are removed before matching, so "+86 138-0000-0000" is checked as
    // "+8613800000000"; a null s throws NullPointerException.
    return CN_CELL_PHONE_PATTERN.matcher(s.replaceAll("[\\s-]", "")).matches();
  }

  /** E.164: a '+', the country code and the number, 7 to 15 digits in all. */
  public static boolean isValidInternationalPhoneNum(String s) {
    // Nothing is stripped here: a space or hyphen anywhere fails the match.
    return INTERNATIONAL_PHONE_PATTERN.matcher(s).matches();
  }

  /** Country name to calling code ("+86"), in display order. */
  public static ImmutableMap<String, String> getCountryCodeMap() {
    // The table is parsed anew on every call; ImmutableMap keeps insertion order, giving the
    // display order, and build() throws on a repeated country name.
    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    for (String entry : Splitter.on(',').split(COUNTRY_CODES)) {
      // The last ':' splits name from code, so "China:86" yields key "China" and value "+86".
      int pos = entry.lastIndexOf(':');
      builder.put(entry.substring(0, pos), "+" + entry.substring(pos + 1));
    }
    return builder.build();
  }
}
