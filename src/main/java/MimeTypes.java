/**
 * Six media content-type strings in a fixed index order.
 */
interface MimeTypes
{
  public static final String[] types={"audio/x-wav","audio/midi","audio/tone","audio/amr","audio/x-mpeg","application/vnd.smaf"};
}
