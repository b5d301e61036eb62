package kotlin.z;

/**
 * Marker layer over a with no added members.
 */
public interface f<R> extends a<R> {}
