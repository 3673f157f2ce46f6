package events;

/** Something that happened, delivered to every registered listener. */
public class Event {
}
