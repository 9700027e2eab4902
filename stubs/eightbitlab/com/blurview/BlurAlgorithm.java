/*
 * Stand-in for BlurView 1.6.x (eightbitlab.com.blurview), which the package registry does not
 * serve: the algorithm interface BlurView's facade takes (BlurView destroys it on detach).
 */
package eightbitlab.com.blurview;

public interface BlurAlgorithm {

    void destroy();
}
