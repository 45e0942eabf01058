package jakarta.el;

// Compile-time shim: PageContext names this type, and the EL API jar is not a dependency. Tests never use it.
public abstract class ELContext {
}
