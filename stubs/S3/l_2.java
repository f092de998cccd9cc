// Stand-in for a type of the app's shrunk Kotlin runtime (not served under these names): a function of one argument.
package S3;

public interface l_2 {
    Object invoke(Object argument);
}
