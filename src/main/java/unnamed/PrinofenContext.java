/*
 * Holds one ClientCore, created on the first call and returned on every later call.
 */
package unnamed;

public final class PrinofenContext {

   private static AccountScreen agent;


   public static AccountScreen getPrinofenAgent() {
      if(agent == null) {
         agent = new ClientCore();
      }

      return agent;
   }
}
