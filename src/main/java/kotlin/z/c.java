package kotlin.z;

/**
 * Empty marker interface with no members.
 */
public interface c {}
