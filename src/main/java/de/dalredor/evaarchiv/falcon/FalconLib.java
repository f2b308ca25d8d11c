package de.dalredor.evaarchiv.falcon;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * JNA Wrapper for library <b>Falcon</b><br>
 * Program interface (API) of the <b>IDS FALCON Framegrabber</b>.
 */
public interface FalconLib extends Library {

	/**
	 * -1<br>
	 * 
	 * Function was not successful
	 */
	int IS_NO_SUCCESS = (-1);
	/**
	 * 0<br>
	 * 
	 * Function completed successfully.
	 */
	int IS_SUCCESS = (0);
	/**
	 * 1<br>
	 * 
	 * Invalid FALCON handle. The returned is_InitBoard() handle is invalid.
	 */
	int IS_INVALID_FALCON_HANDLE = (1);
	/**
	 * 1<br>
	 * 
	 * Invalid handle.
	 */
	int IS_INVALID_HANDLE = (1);
	/**
	 * 2<br>
	 * 
	 * The IO request failed.
	 */
	int IS_IO_REQUEST_FAILED = (2);
	/**
	 * 3<br>
	 * 
	 * Could not open device driver.
	 */
	int IS_CANT_OPEN_DEVICE = (3);
	/**
	 * 4<br>
	 * 
	 * Could not close device driver.
	 */
	int IS_CANT_CLOSE_DEVICE = (4);
	/**
	 * 5<br>
	 * 
	 * Could not set up memory
	 */
	int IS_CANT_SETUP_MEMORY = (5);
	/**
	 * 6<br>
	 * 
	 * No window handle for the error report.
	 */
	int IS_NO_HWND_FOR_ERROR_REPORT = (6);
	/**
	 * 7<br>
	 * 
	 * Error message could not be created.
	 */
	int IS_ERROR_MESSAGE_NOT_CREATED = (7);
	/**
	 * 8<br>
	 * 
	 * String not found
	 */
	int IS_ERROR_STRING_NOT_FOUND = (8);
	/**
	 * 9<br>
	 * 
	 * Hook procedure could not be set
	 */
	int IS_HOOK_NOT_CREATED = (9);
	/**
	 * 10<br>
	 * 
	 * Error creating the update timer.
	 */
	int IS_TIMER_NOT_CREATED = (10);
	/**
	 * 11<br>
	 * 
	 * Overlay data lost.
	 */
	int IS_MSG_OVERLAY_DATA_LOST = (11);
	/**
	 * 11<br>
	 * 
	 * Overlay data lost.
	 */
	int IS_OVERLAY_DATA_LOST = (11);
	/**
	 * 11<br>
	 * 
	 * Could not open the registry.
	 */
	int IS_CANT_OPEN_REGISTRY = (11);
	/**
	 * 12<br>
	 * 
	 * Could not read from the registry.
	 */
	int IS_CANT_READ_REGISTRY = (12);
	/**
	 * 13<br>
	 * 
	 * The board couldn't be validated.
	 */
	int IS_CANT_VALIDATE_BOARD = (13);
	/**
	 * 14<br>
	 * 
	 * The board access could not be granted.
	 */
	int IS_CANT_GIVE_BOARD_ACCESS = (14);
	/**
	 * 15<br>
	 * 
	 * No image memory allocated.
	 */
	int IS_NO_IMAGE_MEM_ALLOCATED = (15);
	/**
	 * 16<br>
	 * 
	 * Could not cleanup the memory
	 */
	int IS_CANT_CLEANUP_MEMORY = (16);
	/**
	 * 17<br>
	 * 
	 * Could not communicate with the driver. The driver may not be loaded.
	 */
	int IS_CANT_COMMUNICATE_WITH_DRIVER = (17);
	/**
	 * 18<br>
	 * 
	 * The requested function is currently not supported.
	 */
	int IS_FUNCTION_NOT_SUPPORTED_YET = (18);
	/**
	 * 19<br>
	 * 
	 * The operating system version is not supported by the driver.
	 */
	int IS_OPERATING_SYSTEM_NOT_SUPPORTED = (19);
	/**
	 * 20<br>
	 * 
	 * The input signal is missing or erroneous.
	 */
	int IS_INVALID_VIDEO_IN = (20);
	/**
	 * 21<br>
	 * 
	 * Invalid image size.
	 */
	int IS_INVALID_IMG_SIZE = (21);
	/**
	 * 22<br>
	 * 
	 * An invalid memory address was used.
	 */
	int IS_INVALID_ADDRESS = (22);
	/**
	 * 23<br>
	 * 
	 * An invalid video mode was used.
	 */
	int IS_INVALID_VIDEO_MODE = (23);
	/**
	 * 24<br>
	 * 
	 * An invalid automatic gain control mode was used.
	 */
	int IS_INVALID_AGC_MODE = (24);
	/**
	 * 25<br>
	 * 
	 * An invalid gamma mode was used.
	 */
	int IS_INVALID_GAMMA_MODE = (25);
	/**
	 * 26<br>
	 * 
	 * An invalid sync level was used.
	 */
	int IS_INVALID_SYNC_LEVEL = (26);
	/**
	 * 27<br>
	 * 
	 * An invalid color bars mode was used.
	 */
	int IS_INVALID_CBARS_MODE = (27);
	/**
	 * 28<br>
	 * 
	 * An invalid color mode was used.
	 */
	int IS_INVALID_COLOR_MODE = (28);
	/**
	 * 29<br>
	 * 
	 * Invalid scale factor.
	 */
	int IS_INVALID_SCALE_FACTOR = (29);
	/**
	 * 30<br>
	 * 
	 * The image size is invalid.
	 */
	int IS_INVALID_IMAGE_SIZE = (30);
	/**
	 * 31<br>
	 * 
	 * The image position is invalid.
	 */
	int IS_INVALID_IMAGE_POS = (31);
	/**
	 * 32<br>
	 * 
	 * Invalid capture mode.
	 */
	int IS_INVALID_CAPTURE_MODE = (32);
	/**
	 * 107<br>
	 * 
	 * Invalid update mode.
	 */
	int IS_INVALID_UPDATE_MODE = 107;
	/**
	 * 33<br>
	 * 
	 * Invalid RISC program
	 */
	int IS_INVALID_RISC_PROGRAM = (33);
	/**
	 * 34<br>
	 * 
	 * Invalid brightness setting
	 */
	int IS_INVALID_BRIGHTNESS = (34);
	/**
	 * 35<br>
	 * 
	 * Invalid contrast setting
	 */
	int IS_INVALID_CONTRAST = (35);
	/**
	 * 36<br>
	 * 
	 * Invalid saturation setting
	 */
	int IS_INVALID_SATURATION_U = (36);
	/**
	 * 37<br>
	 * 
	 * Invalid saturation setting
	 */
	int IS_INVALID_SATURATION_V = (37);
	/**
	 * 38<br>
	 * 
	 * Invalid Hue setting
	 */
	int IS_INVALID_HUE = (38);
	/**
	 * 39<br>
	 * 
	 * Invalid horizontal filter step.
	 */
	int IS_INVALID_HOR_FILTER_STEP = (39);
	/**
	 * 40<br>
	 * 
	 * Invalid vertical filter step.
	 */
	int IS_INVALID_VERT_FILTER_STEP = (40);
	/**
	 * 41<br>
	 * 
	 * Invalid EEPROM read address.
	 */
	int IS_INVALID_EEPROM_READ_ADDRESS = (41);
	/**
	 * 42<br>
	 * 
	 * Invalid EEPROM write address.
	 */
	int IS_INVALID_EEPROM_WRITE_ADDRESS = (42);
	/**
	 * 43<br>
	 * 
	 * Invalid EEPROM read length.
	 */
	int IS_INVALID_EEPROM_READ_LENGTH = (43);
	/**
	 * 44<br>
	 * 
	 * Invalid EEPROM write length.
	 */
	int IS_INVALID_EEPROM_WRITE_LENGTH = (44);
	/**
	 * 45<br>
	 * 
	 * Invalid Board Info Pointer
	 */
	int IS_INVALID_BOARD_INFO_POINTER = (45);
	/**
	 * 46<br>
	 * 
	 * The current display mode is not supported.
	 */
	int IS_INVALID_DISPLAY_MODE = (46);
	/**
	 * 47<br>
	 * 
	 * Invalid Error Report Mode
	 */
	int IS_INVALID_ERR_REP_MODE = (47);
	/**
	 * 48<br>
	 * 
	 * Invalid bits per pixel.
	 */
	int IS_INVALID_BITS_PIXEL = (48);
	/**
	 * 49<br>
	 * 
	 * Invalid memory pointer.
	 */
	int IS_INVALID_MEMORY_POINTER = (49);
	/**
	 * 50<br>
	 * 
	 * Could not open the given file for writing.
	 */
	int IS_FILE_WRITE_OPEN_ERROR = (50);
	/**
	 * 51<br>
	 * 
	 * Could not open the given bitmap file for reading.
	 */
	int IS_FILE_READ_OPEN_ERROR = (51);
	/**
	 * 52<br>
	 * 
	 * Invalid bitmap ID
	 */
	int IS_FILE_READ_INVALID_BMP_ID = (52);
	/**
	 * 53<br>
	 * 
	 * Invalid bitmap size
	 */
	int IS_FILE_READ_INVALID_BMP_SIZE = (53);
	/**
	 * 54<br>
	 * 
	 * Invalid bit count
	 */
	int IS_FILE_READ_INVALID_BIT_COUNT = (54);
	/**
	 * 55<br>
	 * 
	 * Wrong kernel version.
	 */
	int IS_WRONG_KERNEL_VERSION = (55);
	/**
	 * 60<br>
	 * 
	 * Invalid RISC Xlen program
	 */
	int IS_RISC_INVALID_XLENGTH = (60);
	/**
	 * 61<br>
	 * 
	 * Invalid RISC Ylen program
	 */
	int IS_RISC_INVALID_YLENGTH = (61);
	/**
	 * 62<br>
	 * 
	 * RISC program exceeds the image size.
	 */
	int IS_RISC_EXCEED_IMG_SIZE = (62);
	/**
	 * 70<br>
	 * 
	 * An error occurred during the DirectDraw main initialization.
	 */
	int IS_DD_MAIN_FAILED = (70);
	/**
	 * 71<br>
	 * 
	 * An error occurred during the creation of the DirectDraw primary surface.
	 */
	int IS_DD_PRIMSURFACE_FAILED = (71);
	/**
	 * 72<br>
	 * 
	 * A wrong screen size was detected in the DirectDraw initialization.
	 */
	int IS_DD_SCRN_SIZE_NOT_SUPPORTED = (72);
	/**
	 * 73<br>
	 * 
	 * A DirectDraw clipper could not be created.
	 */
	int IS_DD_CLIPPER_FAILED = (73);
	/**
	 * 74<br>
	 * 
	 * The application window handle could not be defined in the DirectDraw initialization.
	 */
	int IS_DD_CLIPPER_HWND_FAILED = (74);
	/**
	 * 75<br>
	 * 
	 * The DirectDraw clipper list could no be connected to the application window in the DirectDraw initialization.
	 */
	int IS_DD_CLIPPER_CONNECT_FAILED = (75);
	/**
	 * 76<br>
	 * 
	 * An error occurred during the creation of the DirectDraw back surface memory.
	 */
	int IS_DD_BACKSURFACE_FAILED = (76);
	/**
	 * 77<br>
	 * 
	 * The DirectDraw back surface is in system memory.
	 */
	int IS_DD_BACKSURFACE_IN_SYSMEM = (77);
	/**
	 * 78<br>
	 * 
	 * A DirectDraw MDL could not be created for the back surface.
	 */
	int IS_DD_MDL_MALLOC_ERR = (78);
	/**
	 * 79<br>
	 * 
	 * The size of the initial MDL structure is not suficient.
	 */
	int IS_DD_MDL_SIZE_ERR = (79);
	/**
	 * 80<br>
	 * 
	 * No alteration was done for clipper list.
	 */
	int IS_DD_CLIP_NO_CHANGE = (80);
	/**
	 * 81<br>
	 * 
	 * There's no available primary surface memory.
	 */
	int IS_DD_PRIMMEM_NULL = (81);
	/**
	 * 82<br>
	 * 
	 * There's no available back surface memory.
	 */
	int IS_DD_BACKMEM_NULL = (82);
	/**
	 * 83<br>
	 * 
	 * There's no available overlay memory.
	 */
	int IS_DD_BACKOVLMEM_NULL = (83);
	/**
	 * 84<br>
	 * 
	 * The DirectDraw for the overlay surface could not be created.
	 */
	int IS_DD_OVERLAYSURFACE_FAILED = (84);
	/**
	 * 85<br>
	 * 
	 * The DirectDraw overlay surface is in system memory.
	 */
	int IS_DD_OVERLAYSURFACE_IN_SYSMEM = (85);
	/**
	 * 86<br>
	 * 
	 * An overlay is not allowed.
	 */
	int IS_DD_OVERLAY_NOT_ALLOWED = (86);
	/**
	 * 87<br>
	 * 
	 * The color key is not suitable in the DirectDraw initialization.
	 */
	int IS_DD_OVERLAY_COLKEY_ERR = (87);
	/**
	 * 88<br>
	 * 
	 * No overlay is enabled in the DirectDraw initialization.
	 */
	int IS_DD_OVERLAY_NOT_ENABLED = (88);
	/**
	 * 89<br>
	 * 
	 * DirectDraw device contex discovery problem.
	 */
	int IS_DD_GET_DC_ERROR = (89);
	/**
	 * 90<br>
	 * 
	 * Cannot access DDRAW.DLL.
	 */
	int IS_DD_DDRAW_DLL_NOT_LOADED = (90);
	/**
	 * 91<br>
	 * 
	 * Could not create thread in the DirectDraw initialization.
	 */
	int IS_DD_THREAD_NOT_CREATED = (91);
	/**
	 * 92<br>
	 * 
	 * The DirectDraw capabilities could not be retrieved.
	 */
	int IS_DD_CANT_GET_CAPS = (92);
	/**
	 * 93<br>
	 * 
	 * There's no overlay surface.
	 */
	int IS_DD_NO_OVERLAYSURFACE = (93);
	/**
	 * 94<br>
	 * 
	 * Overlay stretch was not possible.
	 */
	int IS_DD_NO_OVERLAYSTRETCH = (94);
	/**
	 * 95<br>
	 * 
	 * Could not create Directdraw overlay surface.
	 */
	int IS_DD_CANT_CREATE_OVERLAYSURFACE = (95);
	/**
	 * 96<br>
	 * 
	 * Could not update overlay surface.
	 */
	int IS_DD_CANT_UPDATE_OVERLAYSURFACE = (96);
	/**
	 * 97<br>
	 * 
	 * Could not stretch overlay surface.
	 */
	int IS_DD_INVALID_STRETCH = (97);
	/**
	 * 100<br>
	 * 
	 * An invalid event number was used.
	 */
	int IS_EV_INVALID_EVENT_NUMBER = (100);
	/**
	 * 101<br>
	 * 
	 * Either an invalid mode was selected, or the requested mode is not available.
	 */
	int IS_INVALID_MODE = (101);
	/**
	 * 102<br>
	 * 
	 * The hook driver could not be found.
	 */
	int IS_CANT_FIND_HOOK = (102);
	/**
	 * 102<br>
	 * 
	 * The hook driver could not be found.
	 */
	int IS_CANT_FIND_FALCHOOK = IS_CANT_FIND_HOOK;
	/**
	 * 103<br>
	 * 
	 * The hook procedure address could not be retrieved.
	 */
	int IS_CANT_GET_HOOK_PROC_ADDR = (103);
	/**
	 * 104<br>
	 * 
	 * Unable to install the Falcon message hook.
	 */
	int IS_CANT_CHAIN_HOOK_PROC = (104);
	/**
	 * 105<br>
	 * 
	 * The window procedure handling could not be established.
	 */
	int IS_CANT_SETUP_WND_PROC = (105);
	/**
	 * 106<br>
	 * 
	 * The window handle (hWnd) is null.
	 */
	int IS_HWND_NULL = (106);
	/**
	 * 108<br>
	 * 
	 * The current image memory could not be used; no memory is allocated.
	 */
	int IS_NO_ACTIVE_IMG_MEM = (108);
	/**
	 * 109<br>
	 * 
	 * Error in registering the frame finish event.
	 */
	int IS_CANT_INIT_EVENT = (109);
	/**
	 * 110<br>
	 * 
	 * Function is not available under the current operating system.
	 */
	int IS_FUNC_NOT_AVAIL_IN_OS = (110);
	/**
	 * 111<br>
	 * 
	 * The camera is not connected.
	 */
	int IS_CAMERA_NOT_CONNECTED = (111);
	/**
	 * 112<br>
	 * 
	 * When trying to set a sequence, the list was found to be empty.
	 */
	int IS_SEQUENCE_LIST_EMPTY = (112);
	/**
	 * 113<br>
	 * 
	 * The image memory could not be added to the sequence.
	 */
	int IS_CANT_ADD_TO_SEQUENCE = (113);
	/**
	 * 114<br>
	 * 
	 * Not enough RISC memory for the sequence.
	 */
	int IS_LOW_OF_SEQUENCE_RISC_MEM = (114);
	/**
	 * 115<br>
	 * 
	 * The image memory to be freed is still used in a sequence.
	 */
	int IS_IMGMEM2FREE_USED_IN_SEQ = (115);
	/**
	 * 116<br>
	 * 
	 * The image memory is not in the sequence list.
	 */
	int IS_IMGMEM_NOT_IN_SEQUENCE_LIST = (116);
	/**
	 * 117<br>
	 * 
	 * The sequence buffer is already locked.
	 */
	int IS_SEQUENCE_BUF_ALREADY_LOCKED = (117);
	/**
	 * 118<br>
	 * 
	 * Invalid Device Id
	 */
	int IS_INVALID_DEVICE_ID = (118);
	/**
	 * 119<br>
	 * 
	 * Invalid Board Id
	 */
	int IS_INVALID_BOARD_ID = (119);
	/**
	 * 120<br>
	 * 
	 * All devices are busy.
	 */
	int IS_ALL_DEVICES_BUSY = (120);
	/**
	 * 121<br>
	 * 
	 * The hook is busy.
	 */
	int IS_HOOK_BUSY = (121);
	/**
	 * 122<br>
	 * 
	 * A timeout occurred.
	 */
	int IS_TIMED_OUT = (122);
	/**
	 * 123<br>
	 * 
	 * A null pointer was passed as a parameter.
	 */
	int IS_NULL_POINTER = (123);
	/**
	 * 124<br>
	 * 
	 * The version of the Hook procedure is not supported.
	 */
	int IS_WRONG_HOOK_VERSION = (124);
	/**
	 * 125<br>
	 * 
	 * One of the submitted parameters is outside the valid range, or has not been set correctly.
	 */
	int IS_INVALID_PARAMETER = (125);
	/**
	 * 126<br>
	 * 
	 * The operation is not allowed.
	 */
	int IS_NOT_ALLOWED = (126);
	/**
	 * 127<br>
	 * 
	 * Out of memory.
	 */
	int IS_OUT_OF_MEMORY = (127);
	/**
	 * 128<br>
	 * 
	 * The operation is not allowed while live video is running.
	 */
	int IS_INVALID_WHILE_LIVE = (128);
	/**
	 * 129<br>
	 * 
	 * A protection fault (access violation) occurred.
	 */
	int IS_ACCESS_VIOLATION = (129);
	/**
	 * 130<br>
	 * 
	 * Invalid rop effect
	 */
	int IS_UNKNOWN_ROP_EFFECT = (130);
	/**
	 * 131<br>
	 * 
	 * Invalid render mode
	 */
	int IS_INVALID_RENDER_MODE = (131);
	/**
	 * 132<br>
	 * 
	 * Invalid thread context
	 */
	int IS_INVALID_THREAD_CONTEXT = (132);
	/**
	 * 133<br>
	 * 
	 * There is no hardware installed to perform this action.
	 */
	int IS_NO_HARDWARE_INSTALLED = (133);
	/**
	 * 134<br>
	 * 
	 * Invalid watchdog time.
	 */
	int IS_INVALID_WATCHDOG_TIME = (134);
	/**
	 * 135<br>
	 * 
	 * Invalid watchdog mode
	 */
	int IS_INVALID_WATCHDOG_MODE = (135);
	/**
	 * 136<br>
	 * 
	 * Invalid passthrough.
	 */
	int IS_INVALID_PASSTHROUGH_IN = (136);
	/**
	 * 137<br>
	 * 
	 * Error occurred while accessing the setting for the passthrough channel.
	 */
	int IS_ERROR_SETTING_PASSTHROUGH_IN = (137);
	/**
	 * 138<br>
	 * 
	 * There was an error in changing the status of the watchdog timer.
	 */
	int IS_FAILURE_ON_SETTING_WATCHDOG = (138);
	/**
	 * 139<br>
	 * 
	 * Error when setting the digital outputs.
	 */
	int IS_ERROR_SETTING_DIGITAL_OUT = (139);
	/**
	 * 140<br>
	 * 
	 * The function is not supported by the hardware.
	 */
	int IS_ERROR_NOT_SUPPORTED_BY_HARDWARE = (140);
	/**
	 * 141<br>
	 * 
	 * Access was denied to the process because of insufficient access rights.
	 */
	int IS_PROCESS_ACCESS_DENIED = (141);
	/**
	 * 142<br>
	 * 
	 * A video process is already attached.
	 */
	int IS_VIDEO_PROCESS_ALREADY_ATTACHED = (142);
	/**
	 * 143<br>
	 * 
	 * The image size for the image memory is not set.
	 */
	int IS_IMG_SIZE_FOR_IMG_MEM_NOT_SET = (143);
	/**
	 * 150<br>
	 * 
	 * Wrong key.
	 */
	int IS_WRONG_KEY = (150);
	/**
	 * 160<br>
	 * 
	 * The DirectRenderer library was not found.
	 */
	int IS_DR_LIBRARY_NOT_FOUND = (160);
	/**
	 * 161<br>
	 * 
	 * Not enough memory to perform the operation.
	 */
	int IS_DR_DEVICE_OUT_OF_MEMORY = (161);
	/**
	 * 162<br>
	 * 
	 * Surface cannot be created for this operation.
	 */
	int IS_DR_CANNOT_CREATE_SURFACE = (162);
	/**
	 * 163<br>
	 * 
	 * Vertex buffer cannot be created for this operation.
	 */
	int IS_DR_CANNOT_CREATE_VERTEX_BUFFER = (163);
	/**
	 * 164<br>
	 * 
	 * Texture cannot be created for this operation.
	 */
	int IS_DR_CANNOT_CREATE_TEXTURE = (164);
	/**
	 * 165<br>
	 * 
	 * Overlay surface could not be locked.
	 */
	int IS_DR_CANNOT_LOCK_OVERLAY_SURFACE = (165);
	/**
	 * 166<br>
	 * 
	 * Overlay surface could not be unlocked.
	 */
	int IS_DR_CANNOT_UNLOCK_OVERLAY_SURFACE = (166);
	/**
	 * 167<br>
	 * 
	 * The device context (DC) for the overlay surface could not be retrieved.
	 */
	int IS_DR_CANNOT_GET_OVERLAY_DC = (167);
	/**
	 * 168<br>
	 * 
	 * The device context (DC) for the overlay surface could not be released.
	 */
	int IS_DR_CANNOT_RELEASE_OVERLAY_DC = (168);
	/**
	 * 169<br>
	 * 
	 * The device capabilities are insufficient.
	 */
	int IS_DR_DEVICE_CAPS_INSUFFICIENT = (169);
	/**
	 * 170<br>
	 * 
	 * The surface has been lost.
	 */
	int IS_DR_SURFACE_LOST = (170);
	/**
	 * 171<br>
	 * 
	 * The image memory could not be locked.
	 */
	int IS_DR_CANNOT_LOCK_IMAGE_SURFACE = (171);
	/**
	 * 172<br>
	 * 
	 * The image memory could not be unlocked.
	 */
	int IS_DR_CANNOT_UNLOCK_IMAGE_SURFACE = (172);
	/**
	 * 173<br>
	 * 
	 * Not allowed while the device context for the overlay surface is active.
	 */
	int IS_DR_NOT_ALLOWED_WHILE_DC_IS_ACTIVE = (173);
	/**
	 * 1<br>
	 * 
	 * Field process mode
	 */
	int IS_SET_CM_ODD = 0x0001;
	/**
	 * 2<br>
	 * 
	 * Field process mode
	 */
	int IS_SET_CM_EVEN = 0x0002;
	/**
	 * 4<br>
	 * 
	 * Frame process mode
	 */
	int IS_SET_CM_FRAME = 0x0004;
	/**
	 * 1<br>
	 * 
	 * Display mode is DIB.
	 */
	int IS_SET_DM_DIB = 0x0001;
	/**
	 * 6<br>
	 * 
	 * Y8 color mode
	 */
	int IS_SET_CM_Y8 = 0x0006;
	/**
	 * 7<br>
	 * 
	 * RGB8 color mode
	 */
	int IS_SET_CM_RGB8 = 0x0007;
	/**
	 * 8<br>
	 * 
	 * Progressive
	 */
	int IS_SET_CM_NONINTERLACED = 0x0008;
	/**
	 * 8<br>
	 * 
	 * Mirror image on up/down axis for all progressive and even/odd fields
	 */
	int IS_SET_ROP_MIRROR_UPDOWN = 0x0008;
	/**
	 * 1<br>
	 */
	int IS_BOARD_TYPE_FALCON = 0x0001;
	/**
	 * 1<br>
	 * 
	 * Display is updated by a timer.
	 */
	int IS_SET_UPDATE_TIMER = 0x0001;
	/**
	 * 32<br>
	 * 
	 * Mirror image on up/down axis for even fields only
	 */
	int IS_SET_ROP_MIRROR_UPDOWN_EVEN = 0x0020;
	/**
	 * 2<br>
	 * 
	 * Display is updated by an event.
	 */
	int IS_SET_UPDATE_EVENT = 0x0002;
	/**
	 * 16<br>
	 * 
	 * Mirror image on up/down axis for odd fields only
	 */
	int IS_SET_ROP_MIRROR_UPDOWN_ODD = 0x0010;
	/**
	 * 15<br>
	 * 
	 * Chroma AGC
	 */
	int IS_CHROMA_AGC = 0x000f;
	/**
	 * 19<br>
	 * 
	 * Use YUV for the overlay surface.
	 */
	int IS_USE_YUV_FOR_OVERLAY_SURFACE = 0x0013;
	/**
	 * 1<br>
	 * 
	 * Enable AGC
	 */
	int IS_SET_AGC_ON = 0x0001;
	/**
	 * 0<br>
	 * 
	 * Disable AGC
	 */
	int IS_SET_AGC_OFF = 0x0000;
	/**
	 * 1<br>
	 * 
	 * Enable GAMMA
	 */
	int IS_SET_GAMMA_ON = 0x0001;
	/**
	 * 24<br>
	 * 
	 * Priority of backbuffer display.
	 */
	int IS_BACKBUFFER_UPDATE_PRIORITY = 0x0018;
	/**
	 * 0<br>
	 * 
	 * Disable GAMMA
	 */
	int IS_SET_GAMMA_OFF = 0x0000;
	/**
	 * 1<br>
	 * 
	 * Enable HORIZONTAL FILTER.
	 */
	int IS_ENABLE_HOR_FILTER = 0x0001;
	/**
	 * 0<br>
	 * 
	 * Disable HORIZONTAL FILTER.
	 */
	int IS_DISABLE_HOR_FILTER = 0x0000;
	/**
	 * 1<br>
	 * 
	 * Enable VERTICAL FILTER.
	 */
	int IS_ENABLE_VERT_FILTER = 0x0001;
	/**
	 * 0<br>
	 * 
	 * Disable VERTICAL FILTER.
	 */
	int IS_DISABLE_VERT_FILTER = 0x0000;
	/**
	 * 1<br>
	 * 
	 * Enable color bars.
	 */
	int IS_SET_CBARS_ON = 0x0001;
	/**
	 * 0<br>
	 * 
	 * Disable color bars.
	 */
	int IS_SET_CBARS_OFF = 0x0000;
	/**
	 * 13<br>
	 * 
	 * Low color removal
	 */
	int IS_LOW_COLOR_REMOVAL = 0x000d;
	/**
	 * 32<br>
	 * 
	 * Field process mode
	 */
	int IS_SET_CM_NEXT_FIELD = 0x0020;
	/**
	 * 22<br>
	 * 
	 * Prevents the initial DirectDraw event enable.
	 */
	int IS_PREVENT_INITIAL_DD_EVENT_ENABLE = 0x0016;
	/**
	 * 2<br>
	 * 
	 * Exits the steal video mode.
	 */
	int IS_EXIT_STEAL_VIDEO = 0x0002;
	/**
	 * 0<br>
	 * 
	 * Sets the video input to 1.
	 */
	int IS_SET_VIDEO_IN_1 = 0x0000;
	/**
	 * 4<br>
	 * 
	 * Automatic VS start mode.
	 */
	int IS_INIT_STEAL_VIDEO_AUTO = 4;
	/**
	 * 128<br>
	 * 
	 * Display mode is allowed to use primary surface.
	 */
	int IS_SET_DM_ALLOW_PRIMARY = 0x0080;
	/**
	 * 1<br>
	 * 
	 * Sets the video input to 2.
	 */
	int IS_SET_VIDEO_IN_2 = 0x0001;
	/**
	 * 3<br>
	 * 
	 * Sets the video input to 3.
	 */
	int IS_SET_VIDEO_IN_3 = 0x0003;
	/**
	 * 4<br>
	 * 
	 * Sets the video input to 4.
	 */
	int IS_SET_VIDEO_IN_4 = 0x0004;
	/**
	 * 2<br>
	 * 
	 * Sends an event when a frame is captured.
	 */
	int IS_SET_EVENT_FRAME = 0x0002;
	/**
	 * 1<br>
	 * 
	 * Sends an event when capturing an even field.
	 */
	int IS_SET_EVENT_EVEN = 0x0001;
	/**
	 * 256<br>
	 * 
	 * Display mode is allowed to use overlay.
	 */
	int IS_SET_DM_ALLOW_OVERLAY = 0x0100;
	/**
	 * 0<br>
	 * 
	 * Sends an event when capturing an odd field.
	 */
	int IS_SET_EVENT_ODD = 0x0000;
	/**
	 * 4<br>
	 * 
	 * Sends an event when the VSync signal is detected.
	 */
	int IS_SET_EVENT_VSYNC = 0x0004;
	/**
	 * 5<br>
	 * 
	 * Sends an event when a frame of a sequence is grabbed to memory.
	 */
	int IS_SET_EVENT_SEQ = 0x0005;
	/**
	 * 3<br>
	 * 
	 * Sends an event when an external trigger signal has been detected.
	 */
	int IS_SET_EVENT_EXTTRIG = 0x0003;
	/**
	 * 6<br>
	 * 
	 * Sends an event for steal video.
	 */
	int IS_SET_EVENT_STEAL = 0x0006;
	/**
	 * 1024<br>
	 * 
	 * Allows fieldskip in lowres live display.
	 */
	int IS_SET_DM_ALLOW_FIELDSKIP = 0x0400;
	/**
	 * 64<br>
	 * 
	 * Display mode is allowed to use system memory.
	 */
	int IS_SET_DM_ALLOW_SYSMEM = 0x0040;
	/**
	 * Waits for the next end of capture and return.<br>
	 * 
	 * Waits for the next freeze event.
	 */
	int IS_WAIT = 0x0001;
	/**
	 * Does not wait, but returns immediately.
	 */
	int IS_DONT_WAIT = 0x0000;
	/**
	 * Forces the video to stop.
	 */
	int IS_FORCE_VIDEO_STOP = 0x4000;
	/**
	 * Forces the video to start.
	 */
	int IS_FORCE_VIDEO_START = 0x4000;
	/**
	 * Use the user-defined image size of the current allocated frame memory.
	 */
	int IS_USE_MEM_IMAGE_SIZE = 0x0080;
	/**
	 * Use the current image size.
	 */
	int IS_USE_CURRENT_IMG_SIZE = 0xC000;
	/**
	 * This is the same 0x8000 bit as the IS_GET_ query codes and IS_WATCHDOG_SECONDS.
	 * IS_USE_CURRENT_IMG_SIZE (0xC000) is this bit plus 0x4000.
	 */
	int IS_USE_ALLOC_ID = 0x8000;
	/**
	 * These decimation modes are 0 to 2. IS_GET_DECIMATION_MODE and IS_GET_DECIMATION_NUMBER read
	 * back the mode and the count.
	 */
	int IS_DECIMATION_OFF = 0x0000;
	int IS_DECIMATION_CONSECUTIVE = 0x0001;
	int IS_DECIMATION_DISTRIBUTED = 0x0002;
	/**
	 * Disables the error report.
	 */
	int IS_DISABLE_ERR_REP = 0;
	/**
	 * Enables the error report.
	 */
	int IS_ENABLE_ERR_REP = 1;
	/**
	 * Disables the watchdog.
	 */
	int IS_DISABLE_WATCHDOG = 0;
	/**
	 * Enables the watchdog.
	 */
	int IS_ENABLE_WATCHDOG = 1;
	/**
	 * Enables auto de-activation
	 */
	int IS_ENABLE_AUTO_DEACTIVATION = 3;
	/**
	 * Disables auto de-activation
	 */
	int IS_DISABLE_AUTO_DEACTIVATION = 4;
	/**
	 * This continues one code sequence with IS_DISABLE_WATCHDOG 0, IS_ENABLE_WATCHDOG 1,
	 * IS_RETRIGGER_WATCHDOG 2 and the auto de-activation codes 3 and 4, so 0 to 5 are all taken in
	 * it.
	 */
	int IS_VIDEO_PRESENT = 5;
	/**
	 * Image capture to memory is not finished.
	 */
	int IS_VIDEO_NOT_FINISH = 0;
	/**
	 * This is 0, the same value as IS_VIDEO_NOT_FINISH just above.
	 */
	int IS_FRAME = 0x0000;
	/**
	 * Image capture to memory is finished.
	 */
	int IS_VIDEO_FINISH = 0x0001;
	/**
	 * 9 to 12 (0x9 to 0xC) continue the board type codes after IS_BOARD_TYPE_FALCON_PLUS (7); 8 is
	 * not used.
	 */
	int IS_BOARD_TYPE_FALCON_QUATTRO = 0x0009;
	int IS_BOARD_TYPE_FALCON_DUO = 0x000A;
	int IS_BOARD_TYPE_EAGLE_QUATTRO = 0x000B;
	int IS_BOARD_TYPE_EAGLE_DUO = 0x000C;
	/**
	 * 8196 is 0x2000 plus IS_SET_CM_FRAME (4). Masking with IS_CM_MODE_MASK gives 8196 & 127 = 4,
	 * the plain frame mode.
	 */
	int IS_SET_CM_FRAME_STEREO = 8196;
	/**
	 * Sync level for a 75 ohm termination.
	 */
	int IS_SET_SYNC_75 = 0;
	/**
	 * This is paired with IS_SET_SYNC_75 (0). IS_GET_SYNC_LEVEL reads back which of the two is
	 * active.
	 */
	int IS_SET_SYNC_125 = 1;
	/**
	 * Generate composite sync signal for synchronizing others.
	 */
	int IS_SET_SYNC_GEN_ON = 1;
	/**
	 * Do not generate any sync signals.
	 */
	int IS_SET_SYNC_GEN_OFF = 0;

	// operating system versions returned by is_GetOsVersion()
	int IS_OS_WIN95 = 1;
	/**
	 * The codes are ordered by release, so a >= comparison against a code such as IS_OS_WINXP
	 * matches that version and every later one listed.
	 */
	int IS_OS_WINNT40 = 2;
	int IS_OS_WIN98 = 3;
	int IS_OS_WIN2000 = 4;
	int IS_OS_WINXP = 5;
	int IS_OS_WINSERVER2003 = 6;
	int IS_OS_WINVISTA = 7;
	int IS_OS_WIN7 = 8;
	int IS_OS_WIN8 = 9;

	/**
	 * -1 has the same value as IS_NO_SUCCESS. IS_OFF and IS_ON match the 0 and 1 used by the other
	 * OFF/ON pairs here.
	 */
	int IS_OFF = 0;
	int IS_ON = 1;
	int IS_IGNORE_PARAMETER = -1;

	// board types
	int IS_BOARD_TYPE_EAGLE = 2;
	/**
	 * is_GetBoardType returns these codes. They are not contiguous (FALCON 1, EAGLE 2, FALCON2 3,
	 * FALCON_PLUS 7, then 9 to 12), so test them by equality rather than by range.
	 */
	int IS_BOARD_TYPE_FALCON2 = 3;
	int IS_BOARD_TYPE_FALCON_PLUS = 7;

	// board status
	int IS_EXT_TRIGGER_EVENT_CNT = 0;
	/**
	 * These are selectors for the what argument of is_BoardStatus, and the meaning of the returned
	 * long depends on which one is passed.
	 */
	int IS_FIFO_OVR_CNT = 1;
	int IS_SEQUENCE_CNT = 2;
	int IS_LAST_FRAME_FIFO_OVR = 3;
	int IS_SEQUENCE_SIZE = 4;
	/**
	 * 8192 is 0x2000, the bit next to IS_DEVICE_REMOVED (0x1000), not the small selector 4 of
	 * IS_SEQUENCE_SIZE.
	 */
	int IS_DEVICE_RECONNECTED = 8192;
	int IS_STEAL_FINISHED = 6;
	int IS_STORE_FILE_PATH = 7;
	int IS_BOARD_REVISION = 9;
	int IS_BUS_OVR_CNT = 11;
	int IS_STEAL_ERROR_CNT = 12;
	int IS_GET_ATTACHED_PROCESS_ID = 20;
	int IS_GET_NUM_ATTACHED_PROCESSES = 21;
	int IS_FRAME_COUNTER = 26;
	/**
	 * 4096 is 0x1000, a single bit well above the small status selectors 0 to 26.
	 */
	int IS_DEVICE_REMOVED = 4096;

	// special settings
	int IS_LUMA_BANDWIDTH_FILTER = 8;
	/**
	 * Together with IS_LOW_COLOR_REMOVAL (13), IS_CHROMA_AGC (15), IS_USE_YUV_FOR_OVERLAY_SURFACE
	 * (19), IS_PREVENT_INITIAL_DD_EVENT_ENABLE (22) and IS_BACKBUFFER_UPDATE_PRIORITY (24), these
	 * codes take 8, 13 to 19 and 22 to 25 without overlap.
	 */
	int IS_CHROMA_COMB_FILTER = 14;
	int IS_WATCHDOG_ON_BOARD = 16;
	int IS_PASSTHROUGH_ON_BOARD = 17;
	int IS_EXTERNAL_VREF_MODE = 18;
	int IS_DELAY_INITIAL_BACKBUFFER_UPDATE = 23;
	int IS_DONT_TOUCH_SCREENSAVER = 25;

	// query values
	int IS_GET_LIVE = 32768;
	/**
	 * All query codes sit at 0x8000 (32768) or just above it, far outside every setting range
	 * here, so passing one selects a read of the current setting rather than a new value. The +1,
	 * +2, +3 variants (0x8001 and so on) pick further values from the same function; for example,
	 * 32769 reads the minimum AGC voltage.
	 */
	int IS_GET_CAPTURE_MODE = 32768;
	int IS_GET_STATUS = 32768;
	int IS_GET_COLOR_MODE = 32768;
	int IS_GET_DISPLAY_MODE = 32768;
	int IS_GET_VIDEO_MODE = 32768;
	int IS_GET_VIDEO_IN = 32768;
	int IS_GET_VIDEO_IN_TOGGLE = 32769;
	int IS_GET_TOGGLE_INPUT_1 = 32768;
	int IS_GET_TOGGLE_INPUT_2 = 32769;
	int IS_GET_TOGGLE_INPUT_3 = 32770;
	int IS_GET_TOGGLE_INPUT_4 = 32771;
	int IS_GET_SYNC_LEVEL = 32768;
	int IS_GET_SYNC_GEN = 32768;
	int IS_GET_CBARS_MODE = 32768;
	int IS_GET_GAMMA_MODE = 32768;
	int IS_GET_AGC_MODE = 32768;
	int IS_GET_AGC_VOLTAGE_MIN = 32769;
	int IS_GET_AGC_VOLTAGE_MAX = 32770;
	int IS_GET_AGC_VOLTAGE = 32771;
	int IS_GET_BRIGHTNESS = 32768;
	int IS_GET_CONTRAST = 32768;
	int IS_GET_HUE = 32768;
	int IS_GET_SATURATION_U = 32768;
	int IS_GET_SATURATION_V = 32769;
	int IS_GET_HOR_FILTER_MODE = 32768;
	int IS_GET_HOR_FILTER_STEP = 32769;
	int IS_GET_VERT_FILTER_MODE = 32768;
	int IS_GET_VERT_FILTER_STEP = 32769;
	int IS_GET_DECIMATION_MODE = 32768;
	int IS_GET_DECIMATION_NUMBER = 32769;
	int IS_GET_IMAGE_SIZE_X = 32768;
	int IS_GET_IMAGE_SIZE_Y = 32769;
	int IS_GET_IMAGE_POS_X = 32768;
	int IS_GET_IMAGE_POS_Y = 32769;
	int IS_SET_IMAGE_AOI = 32770;
	int IS_GET_IMAGE_AOI = 32771;
	int IS_GET_ERR_REP_MODE = 32768;
	int IS_GET_UPDATE_MODE = 32768;
	int IS_GET_ROP_EFFECT = 32768;
	int IS_GET_EXTERNALTRIGGER = 32768;
	int IS_GET_TRIGGER_STATUS = 32769;
	int IS_GET_TRIGGER_MASK = 32770;
	int IS_GET_TRIGGER_INPUTS = 32771;
	int IS_GET_IO = 32768;
	int IS_GET_DIGOUT = 32769;
	int IS_GET_CROSSBAR = 32768;
	int IS_GET_VIDEO_PASSTHROUGH = 32768;
	int IS_GET_WATCHDOG_ENABLE = 32768;
	/**
	 * These two queries sit at 0x2000 and 0x4000 rather than at 0x8000, so a test for the 0x8000
	 * bit does not find them.
	 */
	int IS_GET_WATCHDOG_TIME = 8192;
	int IS_GET_WATCHDOG_RESOLUTION = 16384;
	int IS_GET_FLASHSTROBE_FIELD = 32768;
	int IS_GET_FLASHSTROBE_LINE = 32769;
	int IS_GET_KEYOFFSET_X = 32768;
	int IS_GET_KEYOFFSET_Y = 32769;
	int IS_GET_KC_RED = 32768;
	int IS_GET_KC_GREEN = 32769;
	int IS_GET_KC_BLUE = 32770;
	int IS_GET_KC_RGB = 32771;
	int IS_GET_KC_INDEX = 32772;
	int IS_GET_DD_OVERLAY_SCALE = 32768;
	int IS_GET_D3D_MEM = 32768;
	/**
	 * 32772 is 0x8004 and 32776 is 0x8008, single bits above the 0x8000 query bit.
	 * IS_LOCK_LAST_BUFFER at 32770 is 0x8002.
	 */
	int IS_GET_ALLOC_ID_OF_THIS_BUF = 32772;
	int IS_GET_ALLOC_ID_OF_LAST_BUF = 32776;
	int IS_LOCK_LAST_BUFFER = 32770;

	// image memory and saving
	int IS_SAVE_USE_ACTUAL_IMAGE_SIZE = 65536;
	/**
	 * 16384 (0x4000) and 32768 (0x8000) are separate bits. IS_SAVE_USE_ACTUAL_IMAGE_SIZE above
	 * them is 65536 (0x10000), beyond 16 bits.
	 */
	int IS_USE_AS_DC_STRUCTURE = 16384;
	int IS_USE_AS_DC_HANDLE = 32768;

	// capture modes
	int IS_SET_CM_BOTHFIELDS = 11;
	/**
	 * 11 is 8 + 2 + 1, the bits of IS_SET_CM_NONINTERLACED, IS_SET_CM_EVEN and IS_SET_CM_ODD.
	 */
	int IS_SET_CM_NEXT_FRAME = 16;
	int IS_SET_CM_VGA = 64;
	/**
	 * 127 is 0x7F and covers the capture bits ODD 1, EVEN 2, FRAME 4, NONINTERLACED 8, NEXT_FRAME
	 * 16, NEXT_FIELD 32 and VGA 64. Flags such as the 0x2000 in IS_SET_CM_FRAME_STEREO fall
	 * outside it.
	 */
	int IS_CM_MODE_MASK = 127;

	// color modes
	int IS_SET_CM_RGB32 = 0;
	/**
	 * Color modes reuse small numbers that capture and display modes also use; 1 is also
	 * IS_SET_CM_ODD and IS_SET_DM_DIB. A value therefore only has meaning together with the
	 * function it is passed to. IS_SET_CM_Y8 (6) and IS_SET_CM_RGB8 (7) complete the set.
	 */
	int IS_SET_CM_RGB24 = 1;
	int IS_SET_CM_RGB16 = 2;
	int IS_SET_CM_RGB15 = 3;

	// display modes
	int IS_SET_DM_DIRECTDRAW = 2;
	/**
	 * DIB 1, DIRECTDRAW 2 and DIRECT3D 4 choose the display path. The ALLOW_ and format flags from
	 * 64 upward are single bits above them; for example, 2 | 256 = 258 is DirectDraw with
	 * IS_SET_DM_ALLOW_OVERLAY.
	 */
	int IS_SET_DM_DIRECT3D = 4;
	int IS_SET_DM_ALLOW_SCALING = 512;
	int IS_SET_DM_MONO = 2048;
	int IS_SET_DM_BAYER = 4096;
	int IS_SET_DM_YCBCR = 16384;

	// video modes
	int IS_SET_VM_PAL = 0;
	/**
	 * PAL is 0, and IS_SET_VM_AUTO (3) follows the three fixed standards.
	 */
	int IS_SET_VM_NTSC = 1;
	int IS_SET_VM_SECAM = 2;
	int IS_SET_VM_AUTO = 3;

	// video inputs
	int IS_SET_VIDEO_IN_S = 2;
	/**
	 * Each S input is the plain input value plus 16: 1S = 0 + 16, 2S = 1 + 16, 3S = 3 + 16, 4S = 4
	 * + 16. Value 2 belongs to IS_SET_VIDEO_IN_S, between IS_SET_VIDEO_IN_2 (1) and
	 * IS_SET_VIDEO_IN_3 (3).
	 */
	int IS_SET_VIDEO_IN_1S = 16;
	int IS_SET_VIDEO_IN_2S = 17;
	int IS_SET_VIDEO_IN_3S = 19;
	int IS_SET_VIDEO_IN_4S = 20;
	int IS_SET_VIDEO_IN_EXT = 64;
	int IS_SET_VIDEO_IN_SYNC = 16384;
	/**
	 * IS_VIDEO_IN_MASK (7) keeps the plain inputs 0 to 4, while IS_VIDEO_IN_S_MASK (23, 0x17) also
	 * keeps the 16 bit of the S inputs. Both leave out EXT 64, SELECT_AS_INPUT 128, the device
	 * bits 256 to 768 and SYNC 16384.
	 */
	int IS_VIDEO_IN_MASK = 7;
	int IS_VIDEO_IN_S_MASK = 23;
	int IS_SET_TOGGLE_OFF = 255;
	int IS_SELECT_AS_INPUT = 128;
	/**
	 * The device number sits in bits 8 and 9. Input 3 of the second device is 3 | 256 = 259, and
	 * masking with IS_VIDEO_DEVICE_MASK (768) recovers 256 from it.
	 */
	int IS_VIDEO_OF_DEVICE_1 = 0;
	int IS_VIDEO_OF_DEVICE_2 = 256;
	int IS_VIDEO_OF_DEVICE_3 = 512;
	int IS_VIDEO_OF_DEVICE_4 = 768;
	int IS_VIDEO_DEVICE_MASK = 768;

	// crossbar inputs
	int IS_CROSSBAR_1 = 0;
	/**
	 * Crossbar numbers are zero-based: IS_CROSSBAR_n has the value n - 1, up to 15 for the
	 * sixteenth input.
	 */
	int IS_CROSSBAR_2 = 1;
	int IS_CROSSBAR_3 = 2;
	int IS_CROSSBAR_4 = 3;
	int IS_CROSSBAR_5 = 4;
	int IS_CROSSBAR_6 = 5;
	int IS_CROSSBAR_7 = 6;
	int IS_CROSSBAR_8 = 7;
	int IS_CROSSBAR_9 = 8;
	int IS_CROSSBAR_10 = 9;
	int IS_CROSSBAR_11 = 10;
	int IS_CROSSBAR_12 = 11;
	int IS_CROSSBAR_13 = 12;
	int IS_CROSSBAR_14 = 13;
	int IS_CROSSBAR_15 = 14;
	int IS_CROSSBAR_16 = 15;

	// brightness, contrast, hue and saturation ranges
	int IS_MIN_BRIGHTNESS = 0;
	/**
	 * is_SetBrightness and is_SetContrast name these as their ranges. Brightness and hue use 0 to
	 * 255 with the midpoint 128 as default, while contrast and both saturations use 0 to 511.
	 */
	int IS_MAX_BRIGHTNESS = 255;
	int IS_DEFAULT_BRIGHTNESS = 128;
	int IS_MIN_CONTRAST = 0;
	int IS_MAX_CONTRAST = 511;
	/**
	 * The contrast default 216 and the saturation defaults 254 (U) and 180 (V) are not midpoints
	 * of 0 to 511. The two saturation channels also differ from each other.
	 */
	int IS_DEFAULT_CONTRAST = 216;
	int IS_MIN_HUE = 0;
	int IS_MAX_HUE = 255;
	int IS_DEFAULT_HUE = 128;
	int IS_MIN_SATURATION_U = 0;
	int IS_MAX_SATURATION_U = 511;
	int IS_DEFAULT_SATURATION_U = 254;
	int IS_MIN_SATURATION_V = 0;
	int IS_MAX_SATURATION_V = 511;
	int IS_DEFAULT_SATURATION_V = 180;

	// AGC voltage
	int IS_SET_AGC_VOLTAGE_OFF = 2;
	/**
	 * OFF 2 and DEFAULT 3 lie below IS_AGC_VOLTAGE_MIN (100), so they never overlap a voltage in
	 * the range 100 to 2000. 1156 is the default inside that range.
	 */
	int IS_SET_AGC_VOLTAGE_DEFAULT = 3;
	int IS_AGC_VOLTAGE_MIN = 100;
	int IS_AGC_VOLTAGE_MAX = 2000;
	int IS_AGC_VOLTAGE_DEFAULT = 1156;

	// filter steps
	int IS_HOR_FILTER_STEP1 = 2;
	/**
	 * Horizontal and vertical steps share the values 2, 4 and 6. IS_GET_HOR_FILTER_STEP and
	 * IS_GET_VERT_FILTER_STEP read them back.
	 */
	int IS_HOR_FILTER_STEP2 = 4;
	int IS_HOR_FILTER_STEP3 = 6;
	int IS_VERT_FILTER_STEP1 = 2;
	int IS_VERT_FILTER_STEP2 = 4;
	int IS_VERT_FILTER_STEP3 = 6;

	// scaler
	float IS_SET_SCALER_OFF = 0.0F;
	/**
	 * OFF 0, ON 1 and the query value 1000 all lie outside the factor range 6.25 to 100, so none
	 * of them can be read as a factor. 6.25 is 100 / 16. These constants are floats because
	 * is_SetScaler takes float arguments.
	 */
	float IS_SET_SCALER_ON = 1.0F;
	float IS_GET_SCALER_MODE = 1000.0F;
	float IS_MIN_SCALE_X = 6.25F;
	float IS_MIN_SCALE_Y = 6.25F;
	float IS_MAX_SCALE_X = 100.0F;
	float IS_MAX_SCALE_Y = 100.0F;

	// trigger
	int IS_SET_TRIG_OFF = 0;
	/**
	 * HI_LO 1 and LO_HI 2 select the edge. EVENT_ONLY 4 and MASK 256 are bits separate from those
	 * two edge values.
	 */
	int IS_SET_TRIG_HI_LO = 1;
	int IS_SET_TRIG_LO_HI = 2;
	int IS_SET_TRIG_EVENT_ONLY = 4;
	int IS_SET_TRIG_MASK = 256;

	// flash strobe
	int IS_SET_FLASH_OFF = 0;
	/**
	 * ODD 0x1000, EVEN 0x2000 and HI_ACTIVE 0x4000 are single bits, and IS_SET_FLASH_OFF is 0 with
	 * no bit set.
	 */
	int IS_SET_FLASH_ODD = 4096;
	int IS_SET_FLASH_EVEN = 8192;
	int IS_SET_FLASH_HI_ACTIVE = 16384;

	// events
	int IS_SET_EVENT_VPRES = 7;
	/**
	 * Event numbers continue after IS_SET_EVENT_STEAL (6). Events are plain indices counted from 0
	 * (IS_SET_EVENT_ODD), not bits, so OR-ing two of them does not name both: 1 | 2 = 3 is
	 * IS_SET_EVENT_EXTTRIG.
	 */
	int IS_SET_EVENT_DIGOUT = 8;
	int IS_SET_EVENT_ATTACH = 9;
	int IS_SET_EVENT_DETACH = 10;

	// watchdog
	int IS_RETRIGGER_WATCHDOG = 2;
	/**
	 * MINUTES is 0, so minutes are what remains when the SECONDS bit 0x8000 is clear. That bit is
	 * the same one the IS_GET_ queries use.
	 */
	int IS_WATCHDOG_MINUTES = 0;
	int IS_WATCHDOG_SECONDS = 32768;
	/**
	 * 4096 is 0x1000, a bit apart from both the unit bit 0x8000 and IS_RETRIGGER_WATCHDOG (2).
	 */
	int IS_WATCHDOG_RESERVED = 4096;

	// steal video
	int IS_INIT_STEAL_VIDEO = 1;
	/**
	 * The steal modes INIT 1, EXIT 2 (IS_EXIT_STEAL_VIDEO), MANUAL 3 and AUTO 4 all fit inside
	 * IS_STEAL_MODES_MASK (7). IS_SET_STEAL_RATIO at 64 lies outside the mask.
	 */
	int IS_INIT_STEAL_VIDEO_MANUAL = 3;
	int IS_STEAL_MODES_MASK = 7;
	int IS_SET_STEAL_RATIO = 64;

	// render modes
	int IS_RENDER_NORMAL = 0;
	/**
	 * NORMAL 0, FIT_TO_WINDOW 1 and DOWNSCALE_1_2 2 are the low values. MIRROR_UPDOWN 16,
	 * HALF_HEIGHT 32, USE_MEMORY_COLOR 64 and DOUBLE_HEIGHT 128 are single bits above them.
	 */
	int IS_RENDER_FIT_TO_WINDOW = 1;
	int IS_RENDER_DOWNSCALE_1_2 = 2;
	int IS_MIRROR_BITMAP_UPDOWN = 10;
	int IS_RENDER_MIRROR_UPDOWN = 16;
	int IS_RENDER_HALF_HEIGHT = 32;
	int IS_RENDER_USE_MEMORY_COLOR = 64;
	int IS_RENDER_DOUBLE_HEIGHT = 128;

	// key color
	int IS_SET_KC_DEFAULT = 16711935;
	/**
	 * The 8-bit variant stays within 0 to 255. The full default IS_SET_KC_DEFAULT is 16711935,
	 * which is 0xFF00FF.
	 */
	int IS_SET_KC_DEFAULT_8 = 253;

	// EEPROM user area
	int IS_EEPROM_MIN_USER_ADDRESS = 0;
	/**
	 * The user area is 64 bytes at addresses 0 to 63, so address plus length must not exceed 64.
	 * For example, 10 bytes from address 60 would run to 70.
	 */
	int IS_EEPROM_MAX_USER_ADDRESS = 63;
	int IS_EEPROM_MAX_USER_SPACE = 64;

	// DirectRenderer commands
	int DR_GET_OVERLAY_DC = 1;
	/**
	 * Command codes for is_DirectRenderer run from 1 to 27 without gaps. For each command, pParam
	 * and sizeofParam describe the buffer the command reads or fills.
	 */
	int DR_GET_MAX_OVERLAY_SIZE = 2;
	int DR_GET_OVERLAY_KEY_COLOR = 3;
	int DR_RELEASE_OVERLAY_DC = 4;
	int DR_SHOW_OVERLAY = 5;
	int DR_HIDE_OVERLAY = 6;
	int DR_SET_OVERLAY_SIZE = 7;
	int DR_SET_OVERLAY_POSITION = 8;
	int DR_SET_OVERLAY_KEY_COLOR = 9;
	int DR_SET_HWND = 10;
	int DR_ENABLE_SCALING = 11;
	int DR_DISABLE_SCALING = 12;
	int DR_CLEAR_OVERLAY = 13;
	int DR_ENABLE_SEMI_TRANSPARENT_OVERLAY = 14;
	int DR_DISABLE_SEMI_TRANSPARENT_OVERLAY = 15;
	int DR_CHECK_COMPATIBILITY = 16;
	int DR_SET_VSYNC_OFF = 17;
	int DR_SET_VSYNC_AUTO = 18;
	int DR_SET_USER_SYNC = 19;
	int DR_GET_USER_SYNC_POSITION_RANGE = 20;
	int DR_LOAD_OVERLAY_FROM_FILE = 21;
	int DR_STEAL_NEXT_FRAME = 22;
	int DR_SET_STEAL_FORMAT = 23;
	int DR_GET_STEAL_FORMAT = 24;
	int DR_ENABLE_IMAGE_SCALING = 25;
	int DR_GET_OVERLAY_SIZE = 26;
	int DR_CHECK_COLOR_MODE_SUPPORT = 27;

	/**
	 * AllocImageMem()<br>
	 * <br>
	 * Allocates memory for images using the width, height and bitspixel. The memory must be freed
	 * with is_FreeImageMem() before terminating the program.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param width
	 *            Width of the image (IN).
	 * @param height
	 *            Height of the image (IN).
	 * @param bitspixel
	 *            Number of bits per pixel (IN).
	 * @param ppcImgMem
	 *            Receives the start address of the allocated memory (OUT).
	 * @param pid
	 *            Receives the buffer ID (OUT).
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_AllocImageMem(Pointer hCam, int width, int height, int bitspixel, PointerByReference ppcImgMem, IntByReference pid);

	/**
	 * BoardStatus()<br>
	 * <br>
	 * Retrieves information about the current status of the board.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param what
	 *            The status information to query
	 * @param param
	 *            Additional parameter
	 * @return The requested status value
	 */
	long is_BoardStatus(Pointer hCam, int what, long param);

	/**
	 * CaptureVideo()<br>
	 * <br>
	 * Captures video into system memory or the active image memory.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param wait
	 *            IS_WAIT, IS_DONT_WAIT or timeout value
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_CaptureVideo(Pointer hCam, int wait);
	
	/**
	 * DirectRenderer()<br>
	 * <br>
	 * Function for various render features.
	 * Use the command parameter to specify the function type. Use the pParam parameter to pass a pointer to the
	 * configuration settings for the defined feature.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param command
	 *            One of the DR_ commands.
	 * @param pParam
	 * 			  Pointer to parameter
	 * @param sizeofParam
	 *            Size of the parameter
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_DirectRenderer(Pointer hCam, int command, Pointer pParam, int sizeofParam);

	/**
	 * ExitBoard()<br>
	 * <br>
	 * Frees the access to the Falcon framegrabber board. Call this function before exiting the application.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_ExitBoard(Pointer hCam);

	/**
	 * FreeImageMem()<br>
	 * <br>
	 * Frees image memory that has been previously allocated with AllocImageMem()
	 * 
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param pcImgMem
	 *            Start address of the image memory
	 * @param id
	 *            Buffer ID (a special pointer handle to the frame buffer).
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_FreeImageMem(Pointer hCam, Pointer pcImgMem, int id);

	/**
	 * FreezeVideo()<br>
	 * <br>
	 * Captures a single frame into system memory or into image memory (if active).
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param wait
	 *            =
	 *            IS_WAIT or IS_DONT_WAIT or wait time
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_FreezeVideo(Pointer hCam, int wait);

	/**
	 * GetBoardInfo()<br>
	 * <br>
	 * Reads the board information.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param prtInfoToGet
	 *            The structure which will receive the information
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_GetBoardInfo(Pointer hCam, Structure prtInfoToGet);

	/**
	 * GetBoardType()<br>
	 * <br>
	 * Returns the board type of the framegrabber.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * 
	 * @return Value of the board type according to the IS_BOARD_TYPE_ constants.
	 */
	int is_GetBoardType(Pointer hCam);

	/**
	 * InitBoard()<br>
	 * <br>
	 * Initializes the board.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param ihWnd
	 *            Handle to the main message/display window of the application.
	 * @return IS_SUCCESS or an error code
	 */
	int is_InitBoard(Pointer hCam, Pointer ihWnd);

	/**
	 * SetScaler()<br>
	 * <br>
	 * Controls the hardware scaler.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param scaleX
	 *            Horizontal scaling factor, IS_SET_SCALER_ON, IS_SET_SCALER_OFF or IS_GET_SCALER_MODE
	 * @param scaleY
	 *            Vertical scaling factor
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetScaler(Pointer hCam, float scaleX, float scaleY);

	/**
	 * SetImageMem()<br>
	 * <br>
	 * Sets and activates the memory that will be used for the next capture.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param pcImgMem
	 *            Image memory returned by AllocImageMem()
	 * @param id
	 *            Buffer ID (a special pointer handle to the frame buffer).
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetImageMem(Pointer hCam, Pointer pcImgMem, int id);

	/**
	 * SetImageSize()<br>
	 * <br>
	 * Sets the size of the captured image.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param x
	 *            Horizontal size in pixels(IN).
	 * @param y
	 *            Vertical size in pixels(IN).
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetImageSize(Pointer hCam, int x, int y);

	/**
	 * SaveImageMem()<br>
	 * <br>
	 * Saves the contents of an image memory to a file.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param pFileName
	 *            Filename for the image to be saved (IN).
	 * @param pcImageMem
	 *            Image memory to be saved (IN).
	 * @param id
	 *            The appropriate image memory id (IN).
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SaveImageMem(Pointer hCam, String pFileName, Pointer pcImageMem, int id);

	/**
	 * SetBrightness()<br>
	 * <br>
	 * Sets the brightness.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param light
	 *            Light value required<br>
	 *            Range: IS_MIN_BRIGHTNESS to IS_MAX_BRIGHTNESS
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetBrightness(Pointer hCam, int light);

	/**
	 * SetContrast()<br>
	 * <br>
	 * Sets the contrast.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param contrast
	 *            Setting of a contrast value<br>
	 *            Range: IS_MIN_CONTRAST to IS_MAX_CONTRAST
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetContrast(Pointer hCam, int contrast);

	/**
	 * SaveImage()<br>
	 * <br>
	 * Saves an image into a file.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param filename
	 *            Filename of the image
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SaveImage(Pointer hCam, String filename);

	/**
	 * SetAllocatedImageMem()<br>
	 * <br>
	 * Makes user-allocated memory available as image memory.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param width
	 *            Width of the image
	 * @param height
	 *            Height of the image
	 * @param bpp
	 *            Number of bits per pixel
	 * @param pcImageMemory
	 *            Frame buffer start address
	 * @param id
	 *            Receives the buffer ID
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetAllocatedImageMem(Pointer hCam, int width, int height, int bpp, Pointer pcImageMemory, IntByReference id);

	/**
	 * SetCaptureMode()<br>
	 * <br>
	 * Sets the capture mode.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param mode
	 *            One of the IS_SET_CM_ field and frame modes
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetCaptureMode(Pointer hCam, int mode);

	/**
	 * SetColorMode()<br>
	 * <br>
	 * Sets the color mode of the images.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param mode
	 *            Specifies the mode to be used
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetColorMode(Pointer hCam, int mode);

	/**
	 * SetDisplayMode()<br>
	 * <br>
	 * Sets how and where the images will be displayed.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param mode
	 *            One of the IS_SET_DM_ display modes
	 * 
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetDisplayMode(Pointer hCam, int mode);

	/**
	 * SetGamma()<br>
	 * <br>
	 * Switches the gamma correction.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param gamma
	 *            IS_SET_GAMMA_ON or IS_SET_GAMMA_OFF
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetGamma(Pointer hCam, int gamma);
	
	/**
	 * SetSaturation()<br>
	 * <br>
	 * Sets the color saturation.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param U
	 *            Saturation for U component (Cb).
	 * @param V
	 *            Saturation for V component (Cr).
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetSaturation(Pointer hCam, int U, int V);
	
	/**
	 * SetVideoInput()<br>
	 * Selects which video source the module will digitize.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param VideoInput
	 *            The video source to be selected, e.g. IS_SET_VIDEO_IN_1 to IS_SET_VIDEO_IN_4.
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetVideoInput(Pointer hCam, int VideoInput);

	/**
	 * SetVideoMode()<br>
	 * <br>
	 * Sets the video mode the module will digitize.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param mode
	 *            The video mode to be digitized. Valid defines are IS_SET_VM_PAL,
	 *            IS_SET_VM_NTSC, IS_SET_VM_SECAM, IS_SET_VM_AUTO
	 *
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_SetVideoMode(Pointer hCam, int mode);
	
	/**
	 * StopLiveVideo()<br>
	 * <br>
	 * Stops video capture and freezes the current image.
	 * 
	 * @param hCam
	 *            Handle to camera structure
	 * @param Wait
	 *            =
	 *            IS_WAIT Returns the control to the program after the current frame grab has finished.
	 *            <br>
	 *            IS_DONT_WAIT Returns the control to the program immediately.
	 * @return IS_NO_SUCCESS, In case of an error
	 */
	int is_StopLiveVideo(Pointer hCam, int Wait);
	
	/**
	 * GetOSVersion()<br>
	 * <br>
	 * Returns the operating system version.
	 * 
	 * @return OS version, one of the IS_OS_ constants
	 */
	int is_GetOsVersion();

}
