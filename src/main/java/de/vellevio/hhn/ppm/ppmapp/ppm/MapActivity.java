/*
 * Shows a map fragment, follows the device location and drops markers on fixed building
 * coordinates the user picks in a dialog. onCreate reads the location if permission is already
 * held, starts the asynchronous map setup and opens the building dialog. The map callback asks for
 * fine-location permission when it is missing, and onRequestPermissionsResult then starts location
 * updates and the my-location layer. mMap and mostRecentLocation are shared across these
 * callbacks: getLocation and onLocationChanged write the location, while setupMapView centers on
 * it and the default marker case reads it. The screen is locked to portrait, and onDestroy
 * unregisters the location listener.
 */
package de.vellevio.hhn.ppm.ppmapp.ppm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.vellevio.hhn.ppm.ppmapp.R;

/**
 * MapActivity shows a Google map including some features
 */

public class MapActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback {
	
	private static final String MAP_URL = "https://www.google.de/maps";
	/**
	 * Request code passed to requestPermissions in the map callback and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_SET_LOCATION = 13121;
	
	/**
	 * Set when the map becomes ready; methods that place markers or change the map type depend on
	 * it.
	 */
	private GoogleMap mMap;
	/**
	 * Last known or latest reported device location; stays null if no provider has a fix.
	 */
	private Location mostRecentLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map);

		// Without the location permission, getLocation waits for onRequestPermissionsResult:
		// the map asks for it once it is ready. Any exception from these three calls lands in
		// the catch, which opens this app's settings page.
		try
		{
		    // Gets the lat and lng of the user
			if( hasLocationPermission() )
				getLocation();

			setupMapView();
			
			askWhereToGo();
		}
		catch (Exception ex)
		{
			// Something went wrong
		    Toast.makeText( getApplicationContext(), getResources().getString(R.string.ERR_SECURITY_LOCATION), Toast.LENGTH_SHORT).show();
		    
		    // Show app details
            Intent appDetails = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appDetails.addCategory(Intent.CATEGORY_DEFAULT);
            // The package: URI opens the settings details page of this app, where the user can
            // grant the permission.
            appDetails.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            // These flags start the settings page in its own task that leaves no entry in history
            // or the recents list.
            appDetails.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appDetails.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            appDetails.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(appDetails);
		}
		
		// Set orientation
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
	}
	
	/**
	 * Sets up the map view
	 */
	private void setupMapView()
	{
	    // Looked up through the platform fragment manager because the map is a platform
	    // MapFragment, not a support fragment.
	    MapFragment fm = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
	    fm.getMapAsync(new OnMapReadyCallback() {
	        @Override
	        public void onMapReady(GoogleMap googleMap) {
	            mMap = googleMap;
	            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

	            if( !hasLocationPermission() )
				{
					// The answer arrives in onRequestPermissionsResult, which then starts location
					// updates and the my-location layer.
					requestPermissions( new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSIONS_REQUEST_SET_LOCATION );
				}
				else
				{
					enableMyLocation();
				}

	            mMap.setIndoorEnabled( true );

	            CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

	            CameraUpdate center=null;
	            // Null unless getLocation or onLocationChanged stored a fix before the map became
	            // ready; then the fixed point 49.122613, 9.209 is used.
	            if (mostRecentLocation != null)
	            	center=	CameraUpdateFactory.newLatLng(new LatLng( mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude()) );
	            else
					center=	CameraUpdateFactory.newLatLng(new LatLng( 49.122613, 9.209 ) );
	            // Jumps to the center at once, then animates the zoom to level 15 around it.
	            mMap.moveCamera(center);
	            mMap.animateCamera(zoom);
			}
	    });
	}

	/**
	 * Below API 23 the install-time grant is enough; from 23 on the user must have granted it.
	 */
	private boolean hasLocationPermission()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED;
	}

	protected void enableMyLocation()
	{
		try
		{
			// Throws SecurityException without the location permission; that case is caught and
			// only reported by toast.
			mMap.setMyLocationEnabled( true );
		}
		catch( SecurityException secEx )
		{
			Toast.makeText( this, "Disabled your location.", Toast.LENGTH_SHORT ).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if( requestCode == PERMISSIONS_REQUEST_SET_LOCATION )
		{
			// The result arrays are empty if the request was interrupted
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				// Starts the updates that onCreate left out
				try
				{
					// A failure here is only printed, so enableMyLocation below still runs.
					getLocation();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				// The request came from the map callback, which set mMap first, so mMap is
				// available here.
				enableMyLocation();
			}
			else
			{
				Toast.makeText( this, "Until you grant the permission, we canot display your location.", Toast.LENGTH_SHORT ).show();
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap=googleMap;
	}
	
	/**
	 * Adds an marker to the map
	 * @param building The letter of the building
	 */
	public void addMarkerForBuilding( char building )
	{
		// Each case places a marker at fixed coordinates with a title from string resources; only
		// A, B, V and W also get a snippet.
		Marker newPos = null;
		
		switch( building )
		{
        	case 'A':
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(49.122017, 9.210926))
        		.title(getResources().getString(R.string.A_BAU))
        		.snippet("Information"));
        		break;
        	case 'B':
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(49.122161, 9.210515))
        		.title(getResources().getString(R.string.B_BAU))
        		.snippet("Mensa"));
        		break;
        	case 'C':
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(49.122613, 9.210005))
        		.title(getResources().getString(R.string.C_BAU)));
        		break;
        	case 'D':
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(49.122351, 9.211857))
        		.title(getResources().getString(R.string.D_BAU)));
        		break;
        	case 'E':
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(49.122970, 9.211170))
        		.title(getResources().getString(R.string.E_BAU)));
        		break;
        	case 'F':
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(49.122920, 9.211747))
        		.title(getResources().getString(R.string.F_BAU)));
        		break;
        	case 'G':
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(49.123027, 9.210436))
        		.title(getResources().getString(R.string.G_BAU)));
				break;
			case 'V':
				newPos = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(49.148408, 9.216407))
						.title(getResources().getString(R.string.V_BAU))
						.snippet("Campus Europaplatz"));
				break;
			case 'W':
				newPos = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(49.148480, 9.215854))
						.title(getResources().getString(R.string.W_BAU))
						.snippet("Campus Europaplatz"));
				break;
			case 'X':
				newPos = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(49.125127, 9.204171))
						.title(getResources().getString(R.string.X_BAU)));
				break;
			case 'Y':
				newPos = mMap.addMarker(new MarkerOptions()
						.position(new LatLng(49.122596, 9.206039))
						.title(getResources().getString(R.string.Y_BAU)));
				break;
			// Any letter without its own case marks the device location, which needs
			// mostRecentLocation to be set.
			default:
        		newPos = mMap.addMarker(new MarkerOptions()
        		.position(new LatLng(mostRecentLocation.getLatitude(), mostRecentLocation.getLongitude()))
        		.title("You are here"));
        		break;
        }
		
		// Opens this marker's info window and centers on it; when all buildings are added, the
		// last marker added stays shown.
		newPos.showInfoWindow();
		moveToMarker( newPos );
	}
	
	/**
	 * Asks to user which building
	 * he wants to see
	 */
	public void askWhereToGo()
	{
		// Dialog
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the layout to it and returns that root, so the
        // lookups below search the whole root.
        final View dialog = inflater.inflate( R.layout.choosedestination, findViewById( R.id.root ) );
        final Spinner spinner = dialog.findViewById( R.id.spinnerBuilding );
        final CheckBox checkSatellite = dialog.findViewById( R.id.checkSatellite );
        
        
        // Fill spinner
        final ArrayAdapter<CharSequence> adapter  = ArrayAdapter.createFromResource(this, R.array.building_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        // Handle ok and cancel button
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
            @Override
            public void onClick( DialogInterface dialogInterface, int i )
            {
            	// Both buttons share this listener, but only the positive button acts, so cancel
            	// just closes the dialog.
            	if( i == Dialog.BUTTON_POSITIVE )
                {
            		// Only the first character of the chosen entry is used as the building letter;
            		// '*' selects every building.
            		char chosen = spinner.getSelectedItem().toString().charAt( 0 );
            		if( chosen == '*' )
            		{
            			String[] arr = getResources().getStringArray( R.array.building_list );
            			// Runs backwards so the first real entry in the list is added last and
            			// keeps the info window and camera. For entries "*…", "A…", "B…", markers
            			// go B then A, and the view ends on A.
            			for( int j = arr.length - 1; j >= 0 ; --j )
            			{
            				if( arr[j].charAt( 0 ) != '*' )
            					addMarkerForBuilding( arr[j].charAt( 0 ) );
            			}
            		}
            		else
            		{
            			addMarkerForBuilding( chosen );
            		}
            		
            		// A checked box switches to hybrid, which is satellite imagery with labels;
            		// otherwise the map goes back to normal.
            		if( checkSatellite.isChecked() )
            		{
            			mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            		}
            		else
            		{
            			mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            		}
                }
            }
        };
        
        // If building or showing the dialog fails, the error is only printed and the map stays
        // usable without markers.
        try
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( getResources().getString(R.string.building) );
            builder.setView( dialog );
            builder.setPositiveButton( "OK", listener  );
            builder.setNegativeButton( getResources().getString(R.string.cancel), listener );
            builder.show();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Moves the camera the given marker
	 * @param marker The marker
	 */
	public void moveToMarker( Marker marker )
	{
		// Uses the same center-then-zoom steps, at level 15, as the first camera move in
		// setupMapView.
		CameraUpdate center = CameraUpdateFactory.newLatLng(marker.getPosition());
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

		mMap.moveCamera(center);
        mMap.animateCamera(zoom);
	}
	
	// Get the current location of the user
	private void getLocation() throws SecurityException
	{
		// Tries fine accuracy first. If getBestProvider or requestLocationUpdates throws, it
		// retries with coarse accuracy, and a second failure propagates to the caller.
		LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String providerName;
        
		// Get location of the user
        try
        {
        	// With enabledOnly set to true, getBestProvider returns only a provider that is
        	// enabled, or null if none is.
        	criteria.setAccuracy(Criteria.ACCURACY_FINE);
        	providerName = locMgr.getBestProvider(criteria, true);
            // Asks for updates at most every 5000 ms and only after a move of at least 10 m; they
            // arrive in onLocationChanged.
            locMgr.requestLocationUpdates(providerName, 5000, 10, this);
        }
        catch(Exception Ex)
        {
        	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        	providerName = locMgr.getBestProvider(criteria, true);
           	locMgr.requestLocationUpdates(providerName, 5000, 10, this);
        }
            
        // Use the last known location, falling back to the passive provider
        mostRecentLocation = locMgr.getLastKnownLocation(providerName);  
        // The passive provider returns a fix that another app or provider has already obtained,
        // without starting its own request.
        if (mostRecentLocation == null)
        	mostRecentLocation = locMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            
        // if still null, retry with coarse accuracy
        if (mostRecentLocation == null)
        {
        	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        	providerName = locMgr.getBestProvider(criteria, true);
        	locMgr.requestLocationUpdates(providerName, 5000, 10, this);
            mostRecentLocation = locMgr.getLastKnownLocation(providerName);
        }
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// getLocation registered this activity for updates.
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location)
	{
		// Each update replaces the stored fix, so later markers use the newest position; the
		// camera is not moved.
		mostRecentLocation = location;
	}

	/**
	 * Provider state changes are ignored; only onLocationChanged updates any state.
	 */
	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

}
