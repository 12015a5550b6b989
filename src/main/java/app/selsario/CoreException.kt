package app.selsario

// Thrown when the core rejects a Core.call(); the message comes from the core.
class CoreException(message: String) : Exception(message)
