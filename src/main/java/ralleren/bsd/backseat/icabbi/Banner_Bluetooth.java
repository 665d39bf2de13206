package ralleren.bsd.backseat.icabbi;

/** Placeholder for the Bluetooth banner link that Backseat publishes; nothing uses it yet. */
public class Banner_Bluetooth {
}
