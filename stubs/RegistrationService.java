// Stand-in for the registration (sign-in/purchase) service the game logs in through. That service
// can't be had here, so every login is refused.
public class RegistrationService {
    public static boolean login(String title, String version, String name) {
        return false;
    }
}
