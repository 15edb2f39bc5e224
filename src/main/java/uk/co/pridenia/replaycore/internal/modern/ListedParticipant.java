package uk.co.pridenia.replaycore.internal.modern;

/**
 * One participant of a listed replay, as the cloud reports it. Every field may be null.
 */
public final class ListedParticipant {
  private final String uuid;
  private final String name;
  private final String role;

  public ListedParticipant(String uuid, String name, String role) {
    this.uuid = uuid;
    this.name = name;
    this.role = role;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public String getRole() {
    return role;
  }
}
