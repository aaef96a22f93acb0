package ch.horizon.core.mail;

/**
 * Represents an email attachment carrying a file name and its byte content. Used by {@link
 * EmailService} to send files via email with correct MIME-types.
 */
public record EmailAttachment(String fileName, byte[] content, String contentType) {
  /**
   * Without a content type, the attachment uses application/octet-stream, the generic binary MIME
   * type.
   */
  public EmailAttachment(String fileName, byte[] content) {
    this(fileName, content, "application/octet-stream");
  }
}
