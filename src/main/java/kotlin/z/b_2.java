package kotlin.z;

/**
 * Typed marker extending c; T is not used by any member.
 */
public interface b_2<T> extends c {}
