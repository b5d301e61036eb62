package app.env

/** The call tracker (trace part) handed to the HTTP-DNS client; the client only holds it. */
class AppEnvironment
