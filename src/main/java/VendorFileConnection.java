import javax.microedition.io.Connection;

/**
 * Adapter exposing a Motorola file connection (build 5) as FileConnection2: the Motorola connection
 * is the Siemens one under another name, so the Siemens adapter serves it.
 */
public final class VendorFileConnection extends ProprietaryFileConnection {

   public VendorFileConnection(Connection connection) {
      super(connection);
   }
}
