package beldavex.rebase.beldavex;

/** The signed-in user's account, as the BeldaVex API returns it from {@code /account}. */
public class BeldaVexAccount {
    public String id;
    public String username;
    public String displayName;
    public String email;
    public String avatarUrl;
    public String role;
    public boolean profileComplete;
}
